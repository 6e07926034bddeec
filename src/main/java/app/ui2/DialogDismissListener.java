/*
 * Clears the shared PairingDialogs session whenever the dialog it is attached to is dismissed.
 */
package app.ui2;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public DialogDismissListener() { }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        PairingDialogs.session = null;
    }
}
