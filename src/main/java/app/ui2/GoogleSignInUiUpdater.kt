package app.ui2

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * A Google sign-in report reaching the account sheet ([dialog]), on the UI thread: [success]
 * rebuilds the section in [layout] signed in; [loading] says the sign-in is under way and [error]
 * why it stopped, both on the section's message line ([container]).
 */
class GoogleSignInUiUpdater(
    private val dialog: Dialog,
    private val activity: Activity,
    private val loading: Boolean?,
    private val error: String?,
    private val container: Ref.ObjectRef<*>,
    private val success: Boolean,
    private val layout: LinearLayout,
    private val dark: Boolean,
) : Runnable {
    override fun run() {
        // The sheet may have closed while the sign-in ran.
        if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return
        if (success) {
            PairingDialogs.buildAccountSection(activity, layout, container, dark)
            return
        }
        val message = container.element as? TextView ?: return
        message.text = if (loading == true) {
            Localizer.localize(activity, "Đang đăng nhập Google...", "Signing in with Google...")
        } else {
            error ?: Localizer.localize(activity, "Đăng nhập Google không thành công.", "Google sign-in failed.")
        }
        message.visibility = View.VISIBLE
    }
}
