/*
 * Handles the connect button of a pairing dialog by reading the two address fields and the token,
 * trimmed, and refusing the click with a toast when both addresses are empty. Otherwise it
 * compares the saved PC count with the stored limit. A reconnect or a free slot goes straight to
 * the terms dialog. At the limit it either shows the terms with a PC to replace, or first opens
 * the PC limit dialog.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Toast

class ConnectClickListener(
    private val lanUrlField: EditText,
    private val directUrlField: EditText,
    private val tokenField: EditText,
    private val activity: Activity,
    private val useSaved: Boolean,
    private val forceConnect: Boolean,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val lanUrl = lanUrlField.text?.toString()?.trim() ?: ""
        val directUrl = directUrlField.text?.toString()?.trim() ?: ""
        val token = tokenField.text?.toString()?.trim() ?: ""
        if (lanUrl.isEmpty() && directUrl.isEmpty()) {
            Toast.makeText(activity, Localizer.text(activity, "Vui lòng nhập ít nhất 1 địa chỉ máy chủ", "Enter at least one server URL"), Toast.LENGTH_SHORT).show()
        } else {
            val pairedPcs = PairingStore.loadPairedPcs(activity)
            var maxPcs = PairingStore.getMaxPcs(activity)
            // A stored limit below one is treated as one, so drop(maxPcs - 1) below never gets a
            // negative count.
            if (maxPcs < 1) maxPcs = 1
            // This counts as a reconnect only when useSaved is set and a non-empty field matches
            // the saved primary or discovered direct URL. The match is made after normalizing and
            // ignores case.
            val isReconnect = useSaved && (lanUrl.isNotEmpty() && PairingStore.normalizeUrl(lanUrl).equals(PairingStore.getPrimaryUrl(activity), ignoreCase = true)
                    || directUrl.isNotEmpty() && PairingStore.normalizeUrl(directUrl).equals(PairingStore.getDiscoveredDirectUrl(activity), ignoreCase = true))

            // While under the limit, or when reconnecting, the flow goes straight to the terms
            // with false as PairByAddressAction's third argument.
            if (isReconnect || pairedPcs.size < maxPcs) {
                PairingDialogs.ready = false
                PairingDialogs.showTermsDialog(activity, PairByAddressAction(lanUrl, directUrl, false, activity, token, null, dialog))
            } else {
                // forceConnect wins. Otherwise the ready flag decides and is consumed, so it only
                // affects this one click.
                var prompt = forceConnect
                if (!prompt) {
                    prompt = PairingDialogs.ready
                    PairingDialogs.ready = false
                }

                // The candidate is the entry at index maxPcs - 1. With maxPcs 3 and four saved PCs
                // it is the third one, and it is null when the list is shorter.
                val pcToReplace = pairedPcs.drop(maxPcs - 1).firstOrNull() as CloudPc?
                if (maxPcs == 1 || prompt) {
                    val id = pcToReplace?.pcId
                    PairingDialogs.showTermsDialog(activity, PairByAddressAction(lanUrl, directUrl, true, activity, token, id, dialog))
                } else if (pcToReplace != null) {
                    dialog.dismiss()
                    PairingDialogs.showPcLimitDialog(activity, "Hey Dani PC", pcToReplace, maxPcs, ConfirmAction(pcToReplace, activity, lanUrl, directUrl, token, dialog))
                }
            }
        }
    }
}
