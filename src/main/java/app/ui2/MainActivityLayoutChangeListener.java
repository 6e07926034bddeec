package app.ui2;

import android.view.View;

import com.cysarel.MainActivity;

// Forwards layout changes to one of two MainActivity handlers, chosen by mode.
public final class MainActivityLayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final MainActivity activity;

    public MainActivityLayoutChangeListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Both modes (0: the header, else: the composer) re-fit the message list between them, so
        // both go to onInlineComposerInsets with the same nine layout arguments.
        switch (mode) {
            case 0:
                MainActivity.onInlineComposerInsets(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
            default:
                MainActivity.onInlineComposerInsets(activity, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
        }
    }
}
