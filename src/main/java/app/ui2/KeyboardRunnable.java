/*
 * Runnable that passes its stored InputMethodManager and activity to one of two static
 * MainActivity keyboard handlers when run; the choice is fixed by the mode given at construction.
 */
package app.ui2;

import android.view.inputmethod.InputMethodManager;

import com.cysarel.MainActivity;

// Runs a MainActivity input-method action chosen by mode.
public final class KeyboardRunnable implements Runnable {
    public final InputMethodManager manager;
    public final MainActivity activity;
    public final int mode;

    public KeyboardRunnable(InputMethodManager manager, MainActivity activity, int mode) {
        this.mode = mode;
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 calls setInlineComposerVisible2; any other value, negative ones included, calls
        // onComposerHidden.
        switch (mode) {
            case 0:
                MainActivity.setInlineComposerVisible2(manager, activity);
                break;
            default:
                MainActivity.onComposerHidden(manager, activity);
                break;
        }
    }
}
