/*
 * Routes a tap on a pending media upload's bubble to MainActivity, holding the activity, the
 * upload's state and an index fixed at construction.
 */
package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

/**
 * Every index handles a tap on a pending upload's bubble.
 */
public final class ActivityClickListener implements View.OnClickListener {
    public final int index;
    public final MainActivity activity;
    public final PendingMediaUpload state;

    public ActivityClickListener(MainActivity activity, PendingMediaUpload state, int index) { this.index = index; this.activity = activity; this.state = state; }

    @Override
    public final void onClick(View view) {
        // The 0 case and the default call the same handler, so the index never changes the
        // outcome; only the tapped view is added.
        switch (index) {
            case 0:
                MainActivity.onPendingUploadBubbleClick(activity, state, view);
            return;
            default:
                MainActivity.onPendingUploadBubbleClick(activity, state, view);
            return;
            }
        }
}
