/*
 * Click listener tied to one activity and one CaptureResult. On click it passes both, plus the
 * clicked view, to a static MainActivity staged-photo handler chosen by mode.
 */
package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

// Forwards clicks on an item to a MainActivity handler chosen by mode.
public final class OptionClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final CaptureResult item;

    public OptionClickListener(MainActivity activity, CaptureResult item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 maps to onStagedPhotoRemove, mode 1 to onStagedPhotoRemoveClick, and any other
        // value to onStagedPhotoRemoved.
        switch (mode) {
            case 0:
                MainActivity.onStagedPhotoRemove(activity, item, view);
                break;
            case 1:
                MainActivity.onStagedPhotoRemoveClick(activity, item, view);
                break;
            default:
                MainActivity.onStagedPhotoRemoved(activity, item, view);
                break;
        }
    }
}
