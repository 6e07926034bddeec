package app.ui2

import android.app.Activity
import android.app.Dialog

/**
 * "Replace" in the computer-limit dialog of a typed pairing: the terms come next, and accepting
 * them pairs in place of [replace] (PairByAddressAction). The QR path does the same through
 * ConnectAction mode 0.
 */
class ConfirmAction(
    private val replace: CloudPc,
    private val activity: Activity,
    private val lanUrl: String,
    private val directUrl: String,
    private val token: String,
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        PairingDialogs.showTermsDialog(activity, PairByAddressAction(lanUrl, directUrl, true, activity, token, replace.pcId, dialog))
    }
}
