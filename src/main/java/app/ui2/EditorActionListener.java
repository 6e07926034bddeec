/*
 * Submits a dialog's text field from the keyboard, handing it to PairingDialogs.submitTrimmedText
 * with the dialog and submit callback.
 */
package app.ui2;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final EditText editText;
    public final Dialog dialog;
    public final TextSubmitListener submitAction;

    public EditorActionListener(EditText editText, Dialog dialog, TextSubmitListener submitAction) { this.editText = editText; this.dialog = dialog; this.submitAction = submitAction; }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Either the IME send action or a hardware Enter key-down counts; event can be null for
        // soft-keyboard actions, so it is null-checked first, and returning false otherwise leaves
        // the key to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEND || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            PairingDialogs.submitTrimmedText(editText, dialog, submitAction);
            return true;
        }
        return false;
    }
}
