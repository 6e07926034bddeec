/*
 * Runnable bound to one activity and a fixed mode. Each run sends that mode to a single UI step on
 * the activity, and most of these steps are static MainActivity methods that take the activity as
 * their argument.
 */
package app.ui2;

import android.widget.Toast;

import com.cysarel.MainActivity;

// Runs a MainActivity action chosen by mode; modes 0 and 1 show image error toasts.
public final class MainActivityActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public MainActivityActionRunnable(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Several modes share a target: 3 and 12 refresh the header, 4 and 8 run
        // runRenderMessagesIfChanged, and 9 and 10 sync the capsule composer. Changing the step
        // for one mode of a pair leaves its twin unchanged.
        switch (mode) {
            case 0:
                // Localizer.pick chooses between the two literals using the activity, and the
                // toast shows for the short duration.
                Toast.makeText(activity, Localizer.pick(activity, "Kh\u00f4ng \u0111\u1ecdc \u0111\u01b0\u1ee3c \u1ea3nh", "Unable to read image"), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Toast.makeText(activity, Localizer.pick(activity, "Kh\u00f4ng t\u00ecm th\u1ea5y m\u00e3 QR h\u1ee3p l\u1ec7 trong \u1ea3nh", "No valid QR code found in image"), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                activity.rebuildStagedPhotosStripUi();
                break;
            case 3:
                MainActivity.refreshHeaderState(activity);
                break;
            case 4:
                MainActivity.runRenderMessagesIfChanged(activity);
                break;
            case 5:
                MainActivity.onFileStaged(activity);
                break;
            case 6:
                MainActivity.onLiveTaskBarUpdate(activity);
                break;
            case 7:
                MainActivity.onStagedVideoReady(activity);
                break;
            case 8:
                MainActivity.runRenderMessagesIfChanged(activity);
                break;
            case 9:
                activity.syncUnifiedCapsuleComposerState();
                break;
            case 10:
                activity.syncUnifiedCapsuleComposerState();
                break;
            case 11:
                MainActivity.refreshQuotedReplyBar(activity);
                break;
            case 12:
                MainActivity.refreshHeaderState(activity);
                break;
            case 13:
                MainActivity.onQuoteReplyClick(activity);
                break;
            case 14:
                MainActivity.refreshScrollToBottomButton(activity);
                break;
            case 15:
                MainActivity.onStartResumed(activity);
                break;
            default:
                // The default covers every value outside 0 to 15, negative ones included, and
                // clears staged media with all three flags true.
                activity.clearStagedMedia(true, true, true);
                break;
        }
    }
}
