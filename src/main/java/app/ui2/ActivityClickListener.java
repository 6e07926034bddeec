package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

/**
 * Index 0 handles a tap on the bubble; any other index handles a tap on the pending upload.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;
    public final PendingMediaUpload state;

    public ActivityClickListener(MainActivity activity, PendingMediaUpload state, int index) { this.index = index; this.activity = activity; this.state = state; }

    @Override
    public final void onClick(View view) {
        switch (index) {
            case 0:
                MainActivity.onPendingUploadBubbleClick(activity, state, view);
            return;
            default:
                MainActivity.onPendingUploadTap(activity, state, view);
            return;
            }
        }
}
