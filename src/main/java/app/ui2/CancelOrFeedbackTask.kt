package app.ui2

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * The app's own merged steps, picked by kind. Kind 1 runs on ConnectionCanceller's daemon thread:
 * it cuts every connection of the cancelled upload, then tells the computer to drop the video
 * stream session (only video uploads leave a host to tell). Kind 3 shows the feedback result.
 */
class CancelOrFeedbackTask(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val fifth: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                for (connection in first as List<*>) {
                    try {
                        (connection as HttpURLConnection).disconnect()
                    } catch (_: Throwable) {
                    }
                }
                val host = second as String
                if (host.isNotBlank()) {
                    ApiClient.sendUploadRequest(host, third as String, fourth as String, fifth as String)
                }
            }
            // Kind 3 (FeedbackTask, on the UI thread): the feedback's answer. Sent, the dialog
            // closes; otherwise it stays with its text, and Send can be tapped again.
            3 -> {
                val activity = first as Activity
                if (activity.isFinishing) return
                (second as Ref.BooleanRef).element = false
                val send = third as TextView
                send.isEnabled = true
                send.alpha = 1f
                send.text = Localizer.localize(activity, "Gửi góp ý", "Send feedback")
                val ok = (fourth as JSONObject?)?.optBoolean("ok", false) == true
                Toast.makeText(activity, if (ok) {
                    Localizer.localize(activity, "Cảm ơn bạn đã góp ý!", "Thanks for your feedback!")
                } else {
                    Localizer.localize(activity, "Chưa gửi được góp ý, hãy thử lại sau", "Could not send your feedback, try again later")
                }, Toast.LENGTH_SHORT).show()
                if (ok) (fifth as Dialog).dismiss()
            }
        }
    }
}
