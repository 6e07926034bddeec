/*
 * Runnable with two modes chosen by constructor. The first constructor handles a device-lock
 * toggle result on the UI, and the second sends an account login request. Only the fields of the
 * active mode are set, so each run branch unwraps them with !!. Login sends its request on
 * whatever thread runs this task and then posts the response to AuthResultRunnable on the UI
 * thread.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class LoginOrToggleTask : Runnable {
    private val mode: Int // 0 = toggle lock, 1 = login
    private val ctx: Activity
    // toggle fields
    private var resp: JSONObject? = null
    private var toggle: Switch? = null
    // auth fields
    private var email: String? = null
    private var password: String? = null
    private var liveMsgRef: Ref.ObjectRef<TextView?>? = null
    private var rootLayout: LinearLayout? = null
    private var ok: Boolean = false

    constructor(ctx: Activity, resp: JSONObject, toggle: Switch, rootLayout: LinearLayout, ok: Boolean, email: String, password: String) {
        mode = 0; this.ctx = ctx; this.resp = resp; this.toggle = toggle; this.rootLayout = rootLayout
        this.ok = ok; this.email = email; this.password = password
    }

    constructor(ctx: Activity, email: String, password: String, statusView: TextView, rootLayout: LinearLayout, liveMsgRef: Ref.ObjectRef<TextView?>, ok: Boolean) {
        mode = 1; this.ctx = ctx; this.email = email; this.password = password
        this.statusView = statusView; this.rootLayout = rootLayout; this.liveMsgRef = liveMsgRef; this.ok = ok
    }

    private var statusView: TextView? = null

    override fun run() {
        if (mode == 0) {
            runToggle()
        } else {
            runLogin()
        }
    }

    private fun runToggle() {
        if (ctx.isFinishing || ctx.isDestroyed) return
        // locked is simply the response's ok flag, and false means the lock change failed.
        val locked = resp!!.optBoolean("ok", false)
        if (!locked) {
            // Reverts the switch to the stored lock state and shows the server's message, else its
            // error, else a local fallback text.
            toggle!!.isChecked = PairingStore.isDeviceLocked(ctx)
            Toast.makeText(ctx, resp!!.optString("message", resp!!.optString("error", Localizer.text(ctx, "Không thể cập nhật khóa thiết bị.", "Unable to update device lock."))), Toast.LENGTH_SHORT).show()
            return
        }
        // On success the device list is reloaded with the same credentials.
        PairingDialogs.loadDeviceList(ctx, rootLayout!!, email, password, ok)
    }

    private fun runLogin() {
        val statusView = statusView!!
        val rootLayout = rootLayout!!
        val body = JSONObject()
            .put("email", email!!.trim())
            .put("password", password)
            .put("platform", "android")
            .put("device_id", PairingStore.getPersistentDeviceId(ctx))
            .put("device_name", PairingStore.getDeviceName())
            .put("pc_id", PairingStore.getPairedPcId(ctx))
            .put("pc_name", PairingStore.getPairedPcName(ctx))
        // The body carries the trimmed email plus this device's id and name and the paired PC's id
        // and name.
        val loginResponse = ApiClient.requestWithFallback(ctx, "POST", "/api/account/login", body)
        val okResult = loginResponse.optBoolean("ok", false)
        // The account is saved only when ok is true, but the response is passed on either way so
        // the result view can show errors.
        if (okResult) ApiClient.saveAccount(ctx, loginResponse, email!!.trim())
        ctx.runOnUiThread(AuthResultRunnable(ctx, loginResponse, statusView, rootLayout, liveMsgRef!!, ok, 0))
    }
}
