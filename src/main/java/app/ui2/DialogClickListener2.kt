/*
 * Click handler that dismisses the given dialog before opening the next one. Kind 0 opens the
 * upgrade dialog, 1 opens the pair dialog with false, and any other value opens the account sync
 * dialog.
 */
package app.ui2

import android.app.Dialog
import android.view.View
import com.cysarel.MainActivity

internal class DialogClickListener2(private val dialog: Dialog, private val activity: MainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (this.kind) {
            0 -> {
                this.dialog.dismiss()
                PairingDialogs.Upgrade.showUpgradeDialog(this.activity)
            }
            1 -> {
                this.dialog.dismiss()
                PairingDialogs.showPairDialog(this.activity, false)
            }
            else -> {
                this.dialog.dismiss()
                PairingDialogs.showAccountSyncDialog(this.activity)
            }
        }
    }
}
