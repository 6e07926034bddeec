package app.ui2

import android.content.Context
import org.json.JSONObject

/**
 * The app's own background step started by ShareLinkActivity (kind 1): hands a shared link, the
 * app it came from and the active session to the paired computer, which opens it there. The
 * activity has already finished, so nothing is reported back.
 */
class SharedLinkSender(
    private val context: Context,
    private val text: String,
    private val source: String,
    private val sessionId: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> try {
                ApiClient.request(
                    context, "POST", "/api/dani/share_link",
                    JSONObject().put("text", text).put("source", source).put("session_id", sessionId),
                )
            } catch (_: Throwable) {
            }
            // No other kind has a caller.
        }
    }
}
