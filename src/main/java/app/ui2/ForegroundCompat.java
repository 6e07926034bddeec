/*
 * Static wrappers around newer platform calls for window insets, notification builders and
 * foreground service start, so callers reach them through one class.
 */
package app.ui2;

import android.app.Notification;
import android.view.WindowInsets;

import com.cysarel.DaniVoiceService;

public abstract class ForegroundCompat {
    public static final android.view.WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static final void disableContextualActions(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static final void clearBubbleMetadata(Notification.Builder builder) {
        // Passing null removes any bubble metadata from the notification.
        builder.setBubbleMetadata(null);
    }

    public static final void setAllowSystemContextualActions(Notification.Builder builder, boolean allow) {
        builder.setAllowSystemGeneratedContextualActions(allow);
    }

    /**
     * Starts the service in the foreground under its fixed notification id with type value 3;
     * startForegroundTyped does the same with a type chosen by the caller.
     */
    public static final void startForegroundMic(DaniVoiceService service, Notification notification) {
        service.startForeground(DaniVoiceService.NOTIF_ID, notification, 3);
    }

    public static final void startForegroundTyped(DaniVoiceService service, Notification notification, int type) {
        service.startForeground(DaniVoiceService.NOTIF_ID, notification, type);
    }
}
