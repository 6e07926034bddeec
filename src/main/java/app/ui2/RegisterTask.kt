/*
 * Runs on a background thread. It posts the registration, with device and paired-PC details, to
 * /api/account/register through ApiClient.requestWithFallback. The account is stored only when the
 * response has ok set to true. AuthResultRunnable then runs on the UI thread with the response
 * either way.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RegisterTask(
    private val activity: Activity,
    private val email: String,
    private val password: String,
    private val displayName: String,
    private val statusView: TextView,
    private val rootLayout: LinearLayout,
    private val liveMsgView: Ref.ObjectRef<TextView?>,
    private val finishOnSuccess: Boolean
) : Runnable {
    override fun run() {
        val body: JSONObject = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("display_name", displayName.trim())
            .put("platform", "android")
            .put("device_id", PairingStore.getPersistentDeviceId(activity))
            .put("device_name", PairingStore.getDeviceName())
            .put("pc_id", PairingStore.getPairedPcId(activity))
            .put("pc_name", PairingStore.getPairedPcName(activity))
        val response: JSONObject = ApiClient.requestWithFallback(activity, "POST", "/api/account/register", body, false)
        // A missing ok field counts as failure, so nothing is saved, but the result is still
        // shown.
        if (response.optBoolean("ok", false)) {
            ApiClient.saveAccount(
                activity,
                response,
                email.trim(),
                displayName.trim(),
                true
            )
        }
        // Views must be updated on the UI thread, hence runOnUiThread.
        activity.runOnUiThread(AuthResultRunnable(activity, response, statusView, rootLayout, liveMsgView, finishOnSuccess, 1))
    }
}
