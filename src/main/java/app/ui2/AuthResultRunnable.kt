/*
 * Applies a JSON auth response to the screen. A successful reply refreshes the main activity and
 * rebuilds the account section. Any other reply shows an error text in messageView.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysarel.MainActivity
import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class AuthResultRunnable(
    private val activity: Activity,
    private val response: JSONObject,
    private val messageView: TextView,
    private val rootLayout: LinearLayout,
    private val liveMsgRef: Ref.ObjectRef<TextView?>,
    private val refreshAfter: Boolean,
    private val mode: Int
) : Runnable {
    override fun run() {
        // Stops before any view work once the activity is closing.
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }
        if (response.optBoolean("ok", false)) {
            (activity as? MainActivity)?.refreshUi()
            PairingDialogs.buildAccountSection(
                activity = activity,
                rootLayout = rootLayout,
                liveMsgRef = liveMsgRef,
                isDark = refreshAfter
            )
            return
        }
        // mode picks the fallback text: 0 for sign-in, 1 for registration, and any other value for
        // sync.
        val defRes = when (mode) {
            0 -> Localizer.localize(activity, "Đăng nhập thất bại.", "Sign in failed.")
            1 -> Localizer.localize(activity, "Đăng ký thất bại.", "Registration failed.")
            else -> Localizer.localize(activity, "Đồng bộ không thành công.", "Sync failed.")
        }
        // Uses the response's message field first, then its error field, then the fallback. For
        // example, {"ok":false,"error":"x"} shows x.
        messageView.text = response.optString("message", response.optString("error", defRes))
        messageView.visibility = View.VISIBLE
    }
}
