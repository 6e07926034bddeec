/*
 * Runs after a remove-computer request finishes, on the activity's thread, and skips all work if
 * the activity has gone away. It clears the API client and voice state, then refreshes the UI. It
 * rebuilds the account section into root, where liveMsgView may be reassigned.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cysarel.MainActivity
import org.json.JSONObject

/** Resets the pairing after a computer was removed, rebuilds the account section and shows any error message. */
class RemoveComputerRunnable(val activity: Activity, val force: Boolean, val code: Int, val response: JSONObject, val liveMsgView: kotlin.jvm.internal.Ref.ObjectRef<TextView?>, val root: LinearLayout, val showHint: Boolean) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        ApiClient.reset()
        VoiceActions.onPrefsChanged(activity)
        (activity as? MainActivity)?.refreshUi()
        PairingDialogs.buildAccountSection(activity, root, liveMsgView, showHint)
        // An error is shown only for a request that was not forced, was not a 404 and did not
        // report network_error.
        if (!force && code != 404 && !response.optBoolean("network_error", false)) {
            (liveMsgView.element as TextView?)?.apply {
                // The text comes from "message", else "error", else the localized default.
                text = response.optString("message", response.optString("error", Localizer.localize(activity, "Không thể gỡ máy tính.", "Could not remove computer.")))
                visibility = View.VISIBLE
            }
        }
    }
}
