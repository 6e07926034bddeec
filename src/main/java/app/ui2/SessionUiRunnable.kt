/*
 * Logs the account out in two phases, selected by mode. Mode 0 posts a logout request, strips
 * account keys from preferences and saves the paired PCs again, then posts a mode 1 copy of itself
 * to the UI thread. Mode 1 refreshes a MainActivity and rebuilds the account section. The
 * activity, layout, ref and flag are passed unchanged from one phase to the next.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout

import com.cysarel.MainActivity

import kotlin.jvm.internal.Ref

import org.json.JSONObject

class SessionUiRunnable : Runnable {

  val activity: Activity
  val rootLayout: LinearLayout
  val liveMsgView: Ref.ObjectRef<Any?>
  val flag: Boolean
  val mode: Int

  constructor(activity: Activity, rootLayout: LinearLayout, liveMsgView: Ref.ObjectRef<Any?>, flag: Boolean, mode: Int) {
    this.activity = activity
    this.rootLayout = rootLayout
    this.liveMsgView = liveMsgView
    this.flag = flag
    this.mode = mode
  }

  override fun run() {
    when (mode) {
        0 -> {
            val activity = this.activity
            val rootLayout = this.rootLayout
            val liveMsgView = this.liveMsgView
            val flag = this.flag
            val request = JSONObject()
                .put("device_id", PairingStore.getPersistentDeviceId(activity))
                .put("session_token", PairingStore.getAccountSessionToken(activity))
            // The return value is not used, and the local sign-out below goes ahead once this call
            // returns.
            ApiClient.requestWithFallback(
                activity,
                "POST",
                "/api/account/logout",
                request
            )
            // apply writes in the background, and subscription_tier is set to free rather than
            // removed.
            PairingStore.getPrefs(activity)
                .edit()
                .remove("account_email")
                .remove("account_display_name")
                .remove("account_session_token")
                .remove("linked_pcs_json")
                .remove("device_locked")
                .putString("subscription_tier", "free")
                .apply()
            // This still runs on the background thread, before the UI phase is posted.
            PairingStore.trimAndSavePairedPcs(activity)
            activity.runOnUiThread(SessionUiRunnable(activity, rootLayout, liveMsgView, flag, 1))
            return
        }
        else -> {
            val activity = this.activity
            val rootLayout = this.rootLayout
            val liveMsgView = this.liveMsgView
            val flag = this.flag
            // This check keeps the code from touching views of an activity that was closed while
            // the network call ran.
            if (!activity.isFinishing && !activity.isDestroyed) {
                (activity as? MainActivity)?.refreshUi()
                PairingDialogs.buildAccountSection(activity, rootLayout, liveMsgView, flag)
                return
            }
            return
        }
    }
  }
}
