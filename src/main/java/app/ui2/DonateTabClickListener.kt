/*
 * Click handler for the donate dialog's two tabs. Kind 0 selects "vietqr" and any other kind
 * selects "paypal"; the choice is stored in the shared activeTab ref and PairingDialogs then
 * restyles both tab buttons and panels.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class DonateTabClickListener(
    val activeTab: Ref.ObjectRef<String>,
    val showQr: Boolean,
    val btnTabQr: TextView,
    val btnTabPaypal: TextView,
    val vietQrPanel: LinearLayout,
    val paypalPanel: LinearLayout,
    val activity: Activity,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The ref is written first so that updateDonateTabs reads the new tab.
                activeTab.element = "vietqr"
                PairingDialogs.updateDonateTabs(activeTab, showQr, btnTabQr, btnTabPaypal, vietQrPanel, paypalPanel, activity)
            }
            else -> {
                activeTab.element = "paypal"
                PairingDialogs.updateDonateTabs(activeTab, showQr, btnTabQr, btnTabPaypal, vietQrPanel, paypalPanel, activity)
            }
        }
    }
}
