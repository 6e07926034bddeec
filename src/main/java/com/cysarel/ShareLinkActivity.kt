/*
 * Receives shared text, selected text or app-scheme deep links, reduces them to one string, and
 * either sends it on as a link or opens MainActivity with the text prefilled. onCreate runs
 * handleIncomingLinkIntent and finishes at once, so the activity never shows. The handler first
 * diverts google-auth callbacks to MainActivity, then extracts text according to the intent
 * action. It takes a source hint from a source query parameter or from detectSourceAppName, and
 * tests the text with URL_REGEX. A match shows a localized toast, may speak a notice, and starts
 * SharedLinkSender on a background thread with AssistantSession's active conversation id.
 */
package com.cysarel

import app.ui2.AssistantSession
import app.ui2.Localizer
import app.ui2.PairingStore
import app.ui2.SharedLinkSender
import app.ui2.VoiceActions
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import java.util.Locale

/**
 * Nhận link/văn bản từ:
 *
 *  1) Chia sẻ trong app: [Intent.ACTION_SEND] (văn bản, tiêu đề hoặc clip data).
 *  2) Chọn chữ trong app bất kỳ: [Intent.ACTION_PROCESS_TEXT].
 *  3) Deep link `cysarel://...` ([Intent.ACTION_VIEW]) với tham số url/link/text.
 *
 *  Nếu là URL thì báo (toast, có thể kèm giọng nói) và gửi link sang Dani mở trên máy tính;
 *  nếu chỉ là văn bản thường thì mở MainActivity với văn bản điền sẵn.
 */
class ShareLinkActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Zero enter and exit animations keep this pass-through activity invisible.
        overridePendingTransition(0, 0)
        // Any exception during handling is dropped, so finish below always runs.
        runCatching { handleIncomingLinkIntent(intent) }
        finish()
        overridePendingTransition(0, 0)
    }

    /** Đoán tên app hiển thị theo referrer/package của app vừa "share" sang. */
    private fun detectSourceAppName(): String {
        // Prefers the referrer host and falls back to callingPackage. The result is trimmed and
        // lowercased for the contains checks below.
        val pkg = (runCatching { referrer?.host }.getOrNull().orEmpty().ifBlank { callingPackage.orEmpty() })
            .trim().lowercase(Locale.ROOT)
        if (pkg.isEmpty()) return ""
        // Order matters here. Exact package entries sit before broader substring entries that
        // would also match them, and the first match wins. An unknown package gives an empty
        // label.
        return when {
            pkg == "com.google.android.youtube" || pkg.contains("youtube") -> "Media Link"
            pkg == "com.zhiliaoapp.musically" || pkg == "com.ss.android.ugc.trill" || pkg.contains("tiktok") || pkg.contains("aweme") -> "TikTok"
            pkg == "com.facebook.orca" -> "Messenger"
            pkg == "com.facebook.katana" || pkg.contains("facebook") -> "Facebook"
            pkg.contains("instagram") -> "Instagram"
            pkg == "com.android.chrome" || pkg.contains("chrome") -> "Chrome"
            pkg == "com.zing.zalo" || pkg.contains("zalo") -> "Zalo"
            pkg == "org.telegram.messenger" || pkg.contains("telegram") || pkg.contains("challegram") -> "Telegram"
            pkg.contains("barcelona") || pkg.contains("threads") -> "Threads"
            pkg.contains("twitter") || pkg == "com.x.android" -> "X"
            pkg.contains("reddit") -> "Reddit"
            pkg.contains("spotify") -> "Spotify"
            pkg.contains("shopee") -> "Shopee"
            else -> ""
        }
    }

    private fun handleIncomingLinkIntent(intent: Intent?) {
        val activityIntent = intent ?: return
        val appContext = applicationContext

        // Callback đăng nhập Google (cysarel://google-auth...): chuyển thẳng về MainActivity
        // rồi kết thúc, không xử lý link sharing phía dưới.
        if (activityIntent.action == Intent.ACTION_VIEW) {
            // This is checked before any text extraction, so an auth callback is never treated as
            // a shared link.
            val data = activityIntent.data
            if (data != null &&
                data.scheme.equals("cysarel", ignoreCase = true) &&
                data.host.equals("google-auth", ignoreCase = true)
            ) {
                startActivity(Intent(appContext, MainActivity::class.java).apply {
                    action = Intent.ACTION_VIEW
                    setData(data)
                    // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity receive the callback
                    // instead of stacking a new one. NEW_TASK is required when starting from the
                    // application context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                })
                return
            }
        }

        val text = when {
            activityIntent.action == Intent.ACTION_SEND -> {
                val extraText = activityIntent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
                val subject = activityIntent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim().orEmpty()
                var clipText = ""
                // Clip data is read only when EXTRA_TEXT is empty, and only its first item is
                // used.
                if (extraText.isEmpty()) {
                    val clip = activityIntent.clipData
                    if (clip != null && clip.itemCount > 0) {
                        clipText = clip.getItemAt(0)?.coerceToText(this)?.toString()?.trim().orEmpty()
                    }
                }
                when {
                    extraText.isNotEmpty() -> extraText
                    clipText.isNotEmpty() -> clipText
                    else -> subject
                }.let { picked ->
                    if (subject.isNotEmpty() && picked.isNotEmpty() && !picked.contains(subject, ignoreCase = true)) {
                        "$subject\n$picked"
                    } else picked
                }
            }
            // google-auth links returned earlier, so any other cysarel link lands here.
            activityIntent.action == Intent.ACTION_VIEW && activityIntent.data?.scheme.equals("cysarel", true) -> {
                val data = activityIntent.data
                val incoming = (data?.getQueryParameter("url")
                    ?: data?.getQueryParameter("link")
                    ?: data?.getQueryParameter("text"))?.trim().orEmpty()
                incoming.ifEmpty { data?.schemeSpecificPart?.trim()?.trimStart('/').orEmpty() }
            }
            activityIntent.action == Intent.ACTION_PROCESS_TEXT ->
                activityIntent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT)?.toString()?.trim().orEmpty()
            else -> ""
        }.trim()
        // Empty input ends the handling silently, and that includes any unsupported action.
        if (text.isEmpty()) return

        // An explicit source parameter is read only from VIEW links; otherwise the sending package
        // is mapped to a label.
        val sourceHint = (if (activityIntent.action == Intent.ACTION_VIEW) {
            activityIntent.data?.getQueryParameter("source")?.trim()
        } else null).orEmpty().ifEmpty {
            detectSourceAppName()
        }

        // A URL-like substring anywhere in the text sends the whole text as a link.
        if (URL_REGEX.containsMatchIn(text)) {
            val vietnameseText = "✦ Đang gửi link sang Dani mở trên máy tính..."
            val englishText = "✦ Sending link to Dani to open on your computer..."
            val localizerContext = Localizer.appContext
            // Falls back to the English text while Localizer has no context yet.
            val toastText = if (localizerContext != null) {
                Localizer.localized(localizerContext, vietnameseText, englishText)
            } else englishText
            Toast.makeText(appContext, toastText, Toast.LENGTH_SHORT).show()
            if (PairingStore.isVoiceEnabled(appContext)) {
                VoiceActions.speakSendingLink(appContext)
            }

            // Gửi link sang máy tính trên thread nền.
            val serviceContext = appContext.applicationContext
            val linkText = text.trim()
            if (linkText.isNotEmpty()) {
                val sendContext = serviceContext.applicationContext
                AssistantSession.ensureLoaded(sendContext)
                val sessionId = AssistantSession.activeConversationId
                // The send runs off the main thread because this activity finishes right away, and
                // as a daemon thread it does not keep the process alive.
                val thread = Thread(SharedLinkSender(sendContext, linkText, sourceHint, sessionId, 1), "CysaRel-SendSharedLink")
                thread.isDaemon = true
                thread.start()
            }
        } else {
            startActivity(Intent(appContext, MainActivity::class.java).apply {
                // Non-link text reaches MainActivity under the prefill_shared_text extra.
                putExtra("prefill_shared_text", text)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            })
        }
    }

    companion object {
        // Nhận cả link dán tay dạng "www.facebook.com/..." lẫn "https://...", không bắt buộc "http".
        private val URL_REGEX = Regex(
            "(?i)(?:https?://|www\\.[a-z0-9-]+\\.[a-z]{2,}|[a-z0-9-]+\\.(?:com|vn|net|org|io|me|be|gg|tv|app)/)\\S+"
        )
    }
}
