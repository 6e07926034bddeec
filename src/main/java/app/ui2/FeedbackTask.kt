/*
 * Runs one of two jobs chosen by the constructor, storing their different inputs in shared untyped
 * fields that run() casts back. In mode 0 it builds a feedback JSON with defaults for empty topic
 * and language. It tries the configured API server first, then a direct HTTP POST. Whatever
 * response results, possibly null, is handed to CancelOrFeedbackTask on the UI thread. Mode 1 does
 * no work of its own and forwards everything to MainActivity.playMediaPreview.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

/**
 * Mode 0 submits feedback in the background, mode 1 hands a media file over to the preview in [MainActivity].
 */
class FeedbackTask : Runnable {
    @JvmField val mode: Int

    /**
     * Nullable only through the first constructor; mode 0 still dereferences it.
     */
    @JvmField val context: Context?

    @JvmField val contactOrFile: Any

    /**
     * Topic holder in mode 0, VideoView in mode 1.
     */
    @JvmField val topicOrVideo: Any

    /**
     * Message text in mode 0, FrameLayout in mode 1.
     */
    @JvmField val messageOrLayout: Any

    /**
     * Activity in mode 0, ImageView in mode 1; both implement KeyEvent.Callback, so one field type
     * covers both.
     */
    @JvmField val activityOrImage: KeyEvent.Callback

    @JvmField val stateRef: Ref.BooleanRef

    @JvmField val statusView: TextView

    @JvmField val dialog: Dialog

    constructor(
        context: Context?,
        contact: String,
        topicRef: Ref.ObjectRef<*>,
        message: String,
        activity: Activity,
        stateRef: Ref.BooleanRef,
        statusView: TextView,
        dialog: Dialog
    ) {
        this.mode = 0
        this.context = context
        this.contactOrFile = contact
        this.topicOrVideo = topicRef
        this.messageOrLayout = message
        this.activityOrImage = activity
        this.stateRef = stateRef
        this.statusView = statusView
        this.dialog = dialog
    }

    constructor(
        stateRef: Ref.BooleanRef,
        dialog: Dialog,
        activity: MainActivity,
        file: File,
        layout: FrameLayout,
        videoView: VideoView,
        statusView: TextView,
        imageView: ImageView
    ) {
        this.mode = 1
        this.stateRef = stateRef
        this.dialog = dialog
        this.context = activity
        this.contactOrFile = file
        this.messageOrLayout = layout
        this.topicOrVideo = videoView
        this.statusView = statusView
        this.activityOrImage = imageView
    }

    override fun run() {
        when (mode) {
            0 -> {
                val contact = contactOrFile as String
                @Suppress("UNCHECKED_CAST")
                val topicRef = topicOrVideo as Ref.ObjectRef<String>
                val message = messageOrLayout as String
                val activity = activityOrImage as Activity
                // Mode 0 needs a non-null context and throws here without one.
                val appContext = context!!
                // The topic is read when run executes, so any change made to the ref before then
                // is sent.
                val topic = topicRef.element
                val lang = PairingStore.getAppLanguage(appContext)
                val payload = JSONObject().put("contact", contact.trim())
                val topicText = topic.trim()
                payload.put("topic", if (topicText.length == 0) "other" else topicText)
                    .put("message", message.trim())
                val langText = lang.trim()
                payload.put("lang", if (langText.length == 0) "vi" else langText)

                var response: JSONObject? = null
                // The API server is skipped entirely when no server base is configured.
                if (ApiClient.getServerBase(appContext).isNotEmpty()) {
                    response = ApiClient.request(appContext, "POST", "/api/feedback", payload, true, 2500, 6000)
                }
                // A null reply or one without ok set to true counts as failure and triggers the
                // direct post.
                if (response == null || !response.optBoolean("ok", false)) {
                    // Fall back to posting straight to the public feedback endpoint.
                    response = null
                    var connection: HttpURLConnection? = null
                    // Declared outside the try so the sending block below can write it.
                    var body = ByteArray(0)
                    try {
                        body = payload.toString().toByteArray(StandardCharsets.UTF_8)
                        val opened = URL("https://app.example/api/feedback").openConnection() as HttpURLConnection
                        opened.requestMethod = "POST"
                        opened.connectTimeout = 6000
                        opened.readTimeout = 12000
                        opened.useCaches = false
                        opened.instanceFollowRedirects = true
                        opened.doOutput = true
                        // The body length is known, so the request is streamed with a fixed
                        // Content-Length instead of being buffered.
                        opened.setFixedLengthStreamingMode(body.size)
                        opened.setRequestProperty("Accept", "application/json")
                        opened.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connection = opened
                    } catch (e: Throwable) {
                        // A failure to open or configure the connection skips sending and leaves
                        // response null.
                        connection = null
                    }
                    if (connection != null) {
                        try {
                            connection.outputStream.use { out ->
                                out.write(body)
                                out.flush()
                            }
                            val responseCode = connection.responseCode
                            // Non-2xx codes read the error stream, which may be null; a null
                            // stream is then treated as an empty body.
                            val stream: InputStream? = if (responseCode in 200..299) {
                                connection.inputStream
                            } else {
                                connection.errorStream
                            }
                            val text = if (stream == null) {
                                ""
                            } else {
                                stream.use {
                                    // The body is read through ApiClient.readBytesCapped with a
                                    // limit of 8388608.
                                    String(ApiClient.readBytesCapped(it, 8388608), StandardCharsets.UTF_8)
                                }
                            }
                            // A body starting with "{" is parsed as the reply. Otherwise one is
                            // made up: a 200 returning "OK" gives {"ok":true}, and a 500 returning
                            // HTML gives {"ok":false,"http_code":500}. Malformed JSON that starts
                            // with "{" throws and leaves response null.
                            response = if (!text.isBlank() && text.trimStart().startsWith("{", false)) {
                                JSONObject(text)
                            } else if (responseCode in 200..299) {
                                JSONObject().put("ok", true)
                            } else {
                                JSONObject().put("ok", false).put("http_code", responseCode)
                            }
                        } catch (e: Throwable) {
                        }
                        try {
                            // Runs whether or not sending succeeded, once a connection was opened.
                            connection.disconnect()
                        } catch (e: Throwable) {
                        }
                    }
                }
                // The UI-thread task gets response as is, and it may be null when both attempts
                // failed.
                activity.runOnUiThread(
                    CancelOrFeedbackTask(activity, stateRef, statusView, response, dialog, 3)
                )
            }
            else -> {
                val file = contactOrFile as File
                val layout = messageOrLayout as FrameLayout
                val videoView = topicOrVideo as VideoView
                // The second constructor only accepts a MainActivity, so the cast of context holds
                // in mode 1.
                MainActivity.playMediaPreview(
                    stateRef,
                    dialog,
                    context as MainActivity,
                    file,
                    layout,
                    videoView,
                    statusView,
                    activityOrImage as ImageView
                )
            }
        }
    }
}
