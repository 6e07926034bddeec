package app.ui2

import com.cysarel.MainActivity
import org.json.JSONObject

/**
 * Work captured now and run once later, as a Runnable or as a function. Kind 0 ends the launch
 * intro of [owner] (the MainActivity) when its splash has played to the end. Kind 8, on a worker
 * thread, hands the Google ID token [payload] to the computer, which answers with the account as
 * for the browser's ticket (ActionRunnable); the answer goes back to [owner] on the UI thread.
 */
class DeferredAction3(val owner: Any?, val payload: Any?, val kind: Int) : Runnable, () -> Unit {
    override fun run() = invoke()

    override fun invoke() {
        when (kind) {
            0 -> (owner as MainActivity).launchIntro?.let { MainActivity.dismissLaunchIntro(it) }
            8 -> {
                val a = owner as MainActivity
                val ctx = a.applicationContext
                val resp = ApiClient.request(ctx, "POST", "/api/auth/google/exchange",
                    JSONObject().put("id_token", payload as String).put("platform", "android")
                        .put("device_id", PairingStore.getPersistentDeviceId(ctx))
                        .put("device_name", PairingStore.getDeviceName())
                        .put("pc_id", PairingStore.getPairedPcId(ctx))
                        .put("pc_name", PairingStore.getPairedPcName(ctx)), true)
                val ok = resp.optBoolean("ok", false)
                if (ok) ApiClient.storeSession(ctx, resp)
                a.runOnUiThread(UpdateCheckTask(a, ok, ctx, resp))
            }
        }
    }
}
