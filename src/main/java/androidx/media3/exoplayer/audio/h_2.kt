package androidx.media3.exoplayer.audio

import app.ui2.ApiClient
import java.net.HttpURLConnection

/**
 * The app's own merged steps, picked by kind. Kind 1 runs on ConnectionCanceller's daemon thread:
 * it cuts every connection of the cancelled upload, then tells the computer to drop the video
 * stream session (only video uploads leave a host to tell).
 */
class h_2(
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
            // Kind 3 (FeedbackTask: the feedback result on the UI thread) belongs to the feedback
            // dialog.
        }
    }
}
