/*
 * One-line helpers for building notifications and channels, registering receivers, and configuring
 * audio focus and playback, so version-specific platform calls sit in one place. Two channel ids
 * are fixed here, one for the voice service and one for status, each created and looked up through
 * the same literal.
 */
package app.ui2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioTrack;

import com.cysarel.DaniVoiceService;

public abstract class NotificationHelper {
    public static final android.app.Notification.Builder setBadgeIconNone(Notification.Builder builder) {
        return builder.setBadgeIconType(0);
    }

    public static final android.app.Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static final android.app.Notification.Builder createVoiceBuilder(DaniVoiceService service) {
        // The id has to match the one createVoiceChannel registers, or the notification points at
        // a channel that does not exist.
        return new Notification.Builder(service, "cysarel_minimal_v2");
    }

    public static final NotificationChannel createVoiceChannel() {
        // Created with importance value 1; code cannot raise a channel's importance after its
        // first creation, so changing it needs a new id.
        return new NotificationChannel("cysarel_minimal_v2", "Hey Dani", 1);
    }

    public static final NotificationChannel findStatusChannel(NotificationManager nm) {
        // Returns null when no channel with this id exists yet, so callers can tell whether to
        // create it.
        return nm.getNotificationChannel("com.google.android.gms.availability");
    }

    public static final NotificationChannel createStatusChannel(String displayName) {
        return new NotificationChannel("com.google.android.gms.availability", displayName, 4);
    }

    public static final Intent registerReceiverCompat(DaniVoiceService service, BroadcastReceiver receiver, IntentFilter filter) {
        // Registers with flag value 4; the returned Intent is a current sticky broadcast matching
        // the filter, or null when there is none.
        return service.registerReceiver(receiver, filter, 4);
    }

    public static final android.media.AudioFocusRequest.Builder createFocusRequestBuilder() {
        // Builds a focus request for gain value 3; disableDelayedFocusGain then stops the system
        // from granting focus later instead of at once.
        return new AudioFocusRequest.Builder(3);
    }

    public static final android.media.AudioFocusRequest.Builder disableDelayedFocusGain(AudioFocusRequest.Builder builder) {
        return builder.setAcceptsDelayedFocusGain(false);
    }

    public static final android.media.AudioTrack.Builder setLowLatencyMode(AudioTrack.Builder builder) {
        return builder.setPerformanceMode(1);
    }

    public static final void setAutoDismissTimeout(Notification.Builder builder) {
        // The posted notification is cancelled 8,000 ms after posting; clearTimeout sets the value
        // back to 0.
        builder.setTimeoutAfter(8000L);
    }

    public static final void disableVibration(NotificationChannel channel) {
        channel.enableVibration(false);
    }

    public static final void deleteBackgroundChannel(NotificationManager nm) {
        nm.deleteNotificationChannel("cysarel_bg_channel");
    }

    public static final void startForegroundServiceCompat(Context context, android.content.Intent intent) {
        // A service started this way has to call startForeground shortly after starting, or the
        // system stops it.
        context.startForegroundService(intent);
    }

    public static final android.app.Notification.Builder clearSettingsText(Notification.Builder builder) {
        Notification.Builder result = builder.setSettingsText(null);
        return result;
    }

    public static final void setGroupAlertDefault(Notification.Builder builder) {
        builder.setGroupAlertBehavior(0);
    }

    public static final void silenceChannel(NotificationChannel channel) {
        // Null sound and attributes make the channel silent; like other channel settings, this
        // only takes hold before the channel is first created.
        channel.setSound(null, null);
    }

    public static final android.app.Notification.Builder clearShortcutId(Notification.Builder builder) {
        Notification.Builder result = builder.setShortcutId(null);
        return result;
    }

    public static final void setPublicLockscreenVisibility(NotificationChannel channel) {
        channel.setLockscreenVisibility(1);
    }

    public static final android.app.Notification.Builder clearTimeout(Notification.Builder builder) {
        Notification.Builder result = builder.setTimeoutAfter(0L);
        return result;
    }

    public static final void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
