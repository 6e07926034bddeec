package app.ui2

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Toast

class ConnectClickListener(
    private val primaryUrlField: EditText,
    private val secondaryUrlField: EditText,
    private val thirdUrlField: EditText,
    private val activity: Activity,
    private val useSaved: Boolean,
    private val forceConnect: Boolean,
    private val dialog: Dialog
) : View.OnClickListener {
    override fun onClick(v: View) {
        val usersDecoded = primaryUrlField.text?.toString()?.trim() ?: ""
        val userPrompt = secondaryUrlField.text?.toString()?.trim() ?: ""
        val textOrNull = thirdUrlField.text?.toString()?.trim() ?: ""
        // At least one of the primary or secondary URL is required. The third field may stay
        // empty.
        if (usersDecoded.isEmpty() && userPrompt.isEmpty()) {
            Toast.makeText(activity, Localizer.text(activity, "Vui lòng nhập ít nhất 1 địa chỉ máy chủ", "Enter at least one server URL"), Toast.LENGTH_SHORT).show()
        } else {
            val listPaired = PairingStore.loadPairedPcs(activity)
            var maxPcs = PairingStore.getMaxPcs(activity)
            // A stored limit below 1 is treated as 1, so one PC can always be paired.
            if (maxPcs < 1) maxPcs = 1
            // Only when useSaved is set, re-entering a URL already saved as primary or secondary
            // counts as a reconnect. The PC limit is then skipped.
            val isLikely = useSaved && (usersDecoded.isNotEmpty() && PairingStore.normalizeUrl(usersDecoded).equals(PairingStore.getPrimaryUrl(activity), ignoreCase = true)
                    || userPrompt.isNotEmpty() && PairingStore.normalizeUrl(userPrompt).equals(PairingStore.getDiscoveredDirectUrl(activity), ignoreCase = true))

            // While under the limit, or when reconnecting, the flow goes straight to the terms
            // with false as LoginAction's third argument.
            if (isLikely || listPaired.size < maxPcs) {
                PairingDialogs.ready = false
                PairingDialogs.showTermsDialog(activity, LoginAction(usersDecoded, userPrompt, false, activity, textOrNull, null, dialog))
            } else {
                // forceConnect takes priority. Otherwise the one-shot PairingDialogs.ready flag is
                // read and cleared here.
                var prompt = forceConnect
                if (!prompt) {
                    prompt = PairingDialogs.ready
                    PairingDialogs.ready = false
                }

                // This may be null. At the limit with maxPcs above 1, no prompt and a null value,
                // the click does nothing.
                val maxListPcs = listPaired.drop(maxPcs - 1).firstOrNull() as CloudPc?
                if (maxPcs == 1 || prompt) {
                    val id = maxListPcs?.pcId
                    PairingDialogs.showTermsDialog(activity, LoginAction(usersDecoded, userPrompt, true, activity, textOrNull, id, dialog))
                } else if (maxListPcs != null) {
                    // The connect dialog closes first. The limit dialog then hands the choice to
                    // ConfirmAction with the same field values.
                    dialog.dismiss()
                    PairingDialogs.showPcLimitDialog(activity, "Hey Dani PC", maxListPcs, maxPcs, ConfirmAction(maxListPcs, activity, usersDecoded, userPrompt, textOrNull, dialog))
                }
            }
        }
    }
}
