/*
 * Wraps one of four AssistActivity actions in a Runnable so it can be posted or delayed; the mode
 * given at construction picks which static method runs against the held activity.
 */
package app.ui2;

import com.cysarel.AssistActivity;

public final class AssistActivityTask implements Runnable {
    public final int mode;
    public final AssistActivity activity;

    public AssistActivityTask(AssistActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                AssistActivity.scrollReplyToBottom(activity);
            return;
            case 1:
                AssistActivity.runOpenPromptDialog(activity);
            return;
            case 2:
                AssistActivity.promoteFollowUp(activity);
            return;
            // Any mode other than 0, 1 or 2 lands here, so 3 and every larger value run the
            // auto-fold timeout.
            default:
                AssistActivity.autoFoldTimeout(activity);
            return;
            }
        }
}
