package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

// Forwards clicks to a MainActivity handler chosen by mode.
public final class MainActivityClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    /**
     * The mode is fixed at construction, so each instance always routes to one handler.
     */
    public MainActivityClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0, 1, 2 and 5 are taps on the content area and share one handler. Any other value,
        // negative or above 7, falls to the send handler, so a new mode needs its own case before
        // default.
        switch (mode) {
            case 0:
                MainActivity.onMinimalContentClick(activity, view);
                break;
            case 1:
                MainActivity.onMinimalContentClick(activity, view);
                break;
            case 2:
                MainActivity.onMinimalContentClick(activity, view);
                break;
            case 3:
                MainActivity.onQuoteBarClick(activity, view);
                break;
            case 4:
                activity.rebuildStagedPhotosStripUi();
                break;
            case 5:
                MainActivity.onMinimalContentClick(activity, view);
                break;
            case 6:
                MainActivity.onInlineComposerClick(activity, view);
                break;
            case 7:
                MainActivity.onComposerActionClick(activity, view);
                break;
            default:
                MainActivity.onComposerSendClick(activity, view);
                break;
        }
    }
}
