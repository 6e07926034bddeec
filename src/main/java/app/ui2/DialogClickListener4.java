/*
 * Click listener that keeps a dialog's text field, activity, dialog and message from construction.
 * On each click it hands all four, plus the clicked view, to a static MainActivity handler.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.cysarel.MainActivity;

// Forwards dialog button clicks to a MainActivity handler chosen by mode.
public final class DialogClickListener4 implements View.OnClickListener {
    public final int mode;
    public final EditText text;
    public final MainActivity activity;
    public final Dialog dialog;
    public final DaniMessage message;

    public DialogClickListener4(EditText text, MainActivity activity, Dialog dialog, DaniMessage message, int mode) {
        this.mode = mode;
        this.text = text;
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public final void onClick(View view) {
        // Only mode 0 reaches handleEditMessageClick; every other value, negative ones included,
        // goes to onEditMessageConfirm.
        switch (mode) {
            case 0:
                MainActivity.handleEditMessageClick(text, activity, dialog, message, view);
                break;
            default:
                MainActivity.onEditMessageConfirm(text, activity, dialog, message, view);
                break;
        }
    }
}
