/*
 * Runs one of four actions chosen by variant when invoked. Variants 0 to 2 put the value into a
 * different ApiClient.saveSettings argument and return Unit. Any other variant posts an exchange
 * request and returns its JSON response.
 */
package app.ui2

import android.content.Context
import org.json.JSONObject

class ActionRunnable(val variant: Int, val context: Context, val value: String) : () -> Any {
    override fun invoke(): Any {
        val value = this.value
        when (variant) {
            // The value is the last saveSettings argument and every argument between context and
            // it is null.
            0 -> ApiClient.saveSettings(context, null, null, null, null, null, null, null, value)
            // The value is the third argument here, after context and two nulls.
            1 -> ApiClient.saveSettings(context, null, null, value, null, null, null, null, null)
            // "system" is sent as "light".
            2 -> ApiClient.saveSettings(context, null, null, null, null, null, null,
                if (value == "system") "light" else value, null)
            else -> {
                val appCtx = context
                val response = ApiClient.request(appCtx, "POST", "/api/auth/google/exchange",
                    JSONObject().put("ticket", value.trim()).put("platform", "android")
                        .put("device_id", PairingStore.getPersistentDeviceId(appCtx))
                        .put("device_name", PairingStore.getDeviceName())
                        .put("pc_id", PairingStore.getPairedPcId(appCtx))
                        .put("pc_name", PairingStore.getPairedPcName(appCtx)), true)
                // A missing ok field counts as false, so the session is stored only on an explicit
                // success. The response is returned either way, so the caller can read failures
                // too.
                if (response.optBoolean("ok", false)) {
                    ApiClient.storeSession(appCtx, response)
                }
                return response
            }
        }
        return Unit
    }
}
