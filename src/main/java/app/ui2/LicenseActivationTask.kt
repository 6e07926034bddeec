/*
 * Verifies a license key with the server and shows the outcome in two passes, chosen by mode. Mode
 * 0 takes the key as a String payload and posts it with the persistent device id to the billing
 * verify endpoint. It stores any returned settings when ok is true, then posts a new task in mode
 * 1 to the UI thread with the JSON response as its payload. Mode 1 either clears the key field,
 * refreshes the plan views and reports the activated tier, or turns the error fields into one
 * localized message.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ui2.PairingDialogs.updatePlanCards as plCb
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Every constructor value except payload and mode is passed unchanged to the mode 1 task and on to
 * plCb. Payload must be a String in mode 0 and a JSONObject in any other mode, or the cast throws
 * ClassCastException.
 */
class LicenseActivationTask(
    private val activity: Activity,
    private val payload: Any?,
    private val keyInput: EditText,
    private val selectedRef: Ref.ObjectRef<String>,
    private val statusView: TextView,
    private val tierId: Int,
    private val revision: Int,
    private val showBanner: Boolean,
    private val planItems: ArrayList<Any?>,
    private val monthlyRef: Ref.ObjectRef<Any?>,
    private val detailView: TextView,
    private val messageView: TextView,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val key = payload as String

                val api = ApiClient
                val req = JSONObject()
                    .put("provider", "license_key".trim())
                    .put("credential", key.trim())
                    .put("device_id", PairingStore.getPersistentDeviceId(activity))
                req.put("license_key", key.trim())
                if (!"".isBlank()) req.put("plan_id", "".trim())

                val resp = api.requestWithFallback(activity, "POST", "/api/billing/verify", req)
                // Settings are applied only on success, but a failed response is still forwarded
                // so its error can be shown.
                if (resp.optBoolean("ok", false)) {
                    PairingStore.applyRemoteSettings(activity, resp)
                }

                // Show the result on the UI thread
                activity.runOnUiThread(LicenseActivationTask(activity, resp, keyInput, selectedRef, statusView, tierId, revision, showBanner, planItems, monthlyRef, detailView, messageView, 1))
            }
            else -> {
                val resp = payload as JSONObject

                // The activity may have closed while the request ran, so its views are left
                // untouched.
                if (activity.isFinishing || activity.isDestroyed) return

                if (resp.optBoolean("ok", false)) {
                    keyInput.setText("")
                    plCb(selectedRef, activity, statusView, tierId, revision, showBanner, planItems, monthlyRef, detailView)
                    messageView.text = Localizer.format("Đã kích hoạt gói {0} thành công.", "Activated {0} plan successfully.", PairingStore.formatTierLabel(PairingStore.getSubscriptionTier(activity)))
                    messageView.visibility = View.VISIBLE
                } else {
                    // A server-provided message wins; the literal "null" counts as missing
                    val serverMsg = resp.optString("message", "").takeUnless { it.isEmpty() || it.equals("null", ignoreCase = true) }
                        ?: resp.optString("detail", "").takeUnless { it.isEmpty() || it.equals("null", ignoreCase = true) }
                    // Lowercasing with Locale.ROOT makes the match ignore case without
                    // locale-specific rules, so RATE_LIMITED matches rate_limited.
                    val err = resp.optString("error", "").lowercase(Locale.ROOT)
                    val code = resp.optInt("http_code", 0)
                    // Branches are checked from top to bottom, so a known error string wins over
                    // the HTTP code. An error of invalid_license_signature with http_code 404
                    // shows the signature message, while 404 alone shows the endpoint message. The
                    // network_error flag is checked only when nothing earlier matched.
                    val msg = serverMsg ?: when {
                        err == "license_key_empty" -> Localizer.localized(activity, "Vui lòng nhập mã License Key.", "Please enter a License Key.")
                        err == "invalid_license_signature" -> Localizer.localized(activity, "Mã kích hoạt không hợp lệ hoặc sai chữ ký.", "Invalid license key or signature.")
                        err == "temp_license_expired" -> Localizer.localized(activity, "Mã kích hoạt tạm thời đã hết hạn.", "Temporary license key has expired.")
                        err == "license_hmac_secret_unconfigured" -> Localizer.localized(activity, "Máy chủ chưa cấu hình khóa xác thực License.", "Server license verification key is not configured.")
                        err == "rate_limited" || code == 429 -> Localizer.localized(activity, "Bạn thử quá nhiều lần. Vui lòng đợi giây lát rồi thử lại.", "Too many attempts. Please wait a moment and try again.")
                        code == 404 || code == 501 || err == "unknown_endpoint" || err == "not_found" -> Localizer.localized(activity, "Máy chủ hiện không hỗ trợ xác thực mã này.", "License verification endpoint is unavailable on this server.")
                        else -> {
                            if (resp.optBoolean("network_error", false)) {
                                Localizer.localized(activity, "Không thể kết nối máy chủ xác thực. Kiểm tra lại mạng.", "Unable to reach verification server. Please check your connection.")
                            } else {
                                Localizer.localized(activity, "Không thể xác thực mã kích hoạt.", "Unable to verify license key.")
                            }
                        }
                    }
                    messageView.text = msg
                    messageView.visibility = View.VISIBLE
                }
            }
        }
    }
}
