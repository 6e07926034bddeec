/*
 * Uploads one prepared file in the background for a chat entry identified by key. It checks the
 * stored size limit and stops if the upload was cancelled or the shared upload generation moved
 * past gen. Otherwise it uploads through ApiClient with progress reporting and then handles a
 * limit error, a failure or a success. On success it caches the file, resolves the conversation,
 * applies the response and may poll for full state. The finally block drops the pending entry,
 * deletes the temp file and persists session state on every path.
 */
package app.ui2

import android.content.Context
import kotlin.jvm.internal.Ref

class FileUploadRunnable(
    private val context: Context,
    private val size: Long,
    private val key: String,
    private val cancel: ConnectionCanceller,
    private val gen: Int,
    private val prepared: PreparedFile,
    private val text: String,
    private val replyTo: DaniQuotedReply?,
    private val targetCid: String
) : Runnable {
    override fun run() {
        try {
            val limit = PairingStore.getFileLimitBytes(context)
            // A limit of zero or less skips this check. For example, a 10 MB limit with a 12 MB
            // file reports the limit error without uploading.
            if (limit > 0 && size > limit) {
                AssistantSession.reportFileLimit(context, key, size, limit, true)
                return
            }
            // A newer upload generation makes this upload stale, so it stops with a cancelled
            // state before sending anything.
            if (cancel.cancelFlag().get() || AssistantSession.uploadGeneration.get() != gen) {
                VoiceStateStore.updateState(StateReducer2(key, 5))
                return
            }
            val lastPct = Ref.IntRef(); lastPct.element = -1
            val lastMs = Ref.LongRef()
            val progressListener = UploadProgressListener(lastPct, lastMs, key)
            val res = ApiClient.uploadFile(context, prepared.tempFile, prepared.fileName, prepared.mime, text, null, PairingStore.isPlayOnPc(context), replyTo, targetCid, cancel, progressListener)
            // Checked again because cancellation or a newer generation may have come while the
            // request ran, and in that case the server result is ignored.
            if (cancel.cancelFlag().get() || AssistantSession.uploadGeneration.get() != gen) {
                VoiceStateStore.updateState(StateReducer2(key, 6))
                return
            }
            // ok defaults to true here, so a response with no ok field is treated as success
            // unless auth_error is set.
            if (res == null || !res.optBoolean("ok", true) || res.optBoolean("auth_error", false)) {
                if (AssistantSession.isLimitError(res)) {
                    val mb = res?.optLong("limit_mb", -1L) ?: -1L
                    val bytes = res?.optLong("limit_bytes", -1L) ?: -1L
                    // limit_bytes takes precedence over limit_mb. For example, limit_mb 25 with no
                    // limit_bytes gives 25*1024*1024 = 26214400 bytes. If neither is positive, the
                    // stored limit is used.
                    val resolved = if (bytes > 0) res!!.optLong("limit_bytes") else if (mb > 0) mb * 1024L * 1024L else PairingStore.getFileLimitBytes(context)
                    val fileBytes = if (res != null) res.optLong("file_bytes", size) else size
                    AssistantSession.reportFileLimit(context, key, fileBytes, resolved, true)
                    return
                }
                AssistantSession.markUploadFailed(
                    key,
                    Localizer.appContext?.let { Localizer.text(it, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove") }
                        ?: "Upload failed — Tap to remove"
                )
                return
            }
            val fileId = res.optString("file_id", "").trim()
            if (fileId.isNotEmpty()) MediaCache.storeChatFile(context, fileId, prepared.fileName, prepared.tempFile)
            val conversationId = AssistantSession.resolveConversationId(context, key, targetCid, false, text, res, replyTo, true, prepared.fileName, size, prepared.mime)
            // Without messages or recent_tts_ids, the response is applied as partial and full
            // state is fetched afterwards.
            val hasMsgs = res.has("messages") || res.has("recent_tts_ids")
            AssistantSession.applyResponse(context, res, isPartial = !hasMsgs)
            AssistantSession.refreshUi(); AssistantSession.persistState()
            // Stop when another conversation than this upload's is active.
            if (AssistantSession.activeConversationId.isNotEmpty() && AssistantSession.activeConversationId != conversationId) return
            val state = ApiClient.pollState(context, 0, 0, conversationId, null)
            // The polled state is applied only if no newer upload has started since.
            if (state != null && AssistantSession.uploadGeneration.get() == gen) { AssistantSession.applyResponse(context, state); return }
            // Reached when polling returned null, so the upload response itself is applied as
            // complete.
            if (!hasMsgs && AssistantSession.uploadGeneration.get() == gen) AssistantSession.applyResponse(context, res, isPartial = false)
        } finally {
            AssistantSession.pendingUploads.remove(key, cancel)
            try { if (prepared.tempFile.exists()) prepared.tempFile.delete() } catch (ignored: Throwable) {}
            AssistantSession.onUploadFinished(context)
            AssistantSession.persistState()
        }
    }
}
