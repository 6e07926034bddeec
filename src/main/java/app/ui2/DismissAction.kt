/*
 * Closes the given dialog and then opens the next one: mode 0 leads to the upgrade dialog, and any
 * other mode leads to the pair dialog with true.
 */
package app.ui2

import android.app.Dialog
import com.cysarel.MainActivity

class DismissAction(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                dialog.dismiss()
                PairingDialogs.Upgrade.showUpgradeDialog(activity)
            }
            else -> {
                dialog.dismiss()
                PairingDialogs.showPairDialog(activity, true)
            }
        }
    }
}
