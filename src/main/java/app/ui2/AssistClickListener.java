/*
 * Dispatches taps on the assist overlay's buttons to AssistActivity, one listener per button, with
 * the action index chosen at construction deciding the handler.
 */
package app.ui2;

import android.view.View;

import com.cysarel.AssistActivity;

public final class AssistClickListener implements View.OnClickListener {
    public final int action;
    public final AssistActivity activity;

    public AssistClickListener(AssistActivity activity, int action) { this.action = action; this.activity = activity; }

    @Override
    public final void onClick(View view) {
        // Actions 0 to 3 map to close, open full app, speaker and dismiss; any other value, such
        // as 4, goes to the screen chip handler.
        switch (action) {
            case 0:
                AssistActivity.onCloseButtonClick(activity, view);
            return;
            case 1:
                AssistActivity.onOpenFullAppClick(activity, view);
            return;
            case 2:
                AssistActivity.onSpeakerClick(activity, view);
            return;
            case 3:
                AssistActivity.onDismissButtonClick(activity, view);
            return;
            default:
                AssistActivity.onScreenChipClick(activity, view);
            return;
            }
        }
}
