/*
 * Uploads one prepared video for a chat on a background thread. The video is first prepared for
 * upload, then checked against cancellation and the tier limit, then sent with a progress
 * listener. The reply is then applied as a success, a file-limit error or a failure. Cancellation
 * is checked both through the canceller's flag and by comparing the generation against
 * AssistantSession.uploadGeneration, so results from a superseded upload are dropped. The finally
 * block clears the pending entry, deletes temporary files and persists state on every exit path.
 */
package app.ui2

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

class UploadTask(
    val context: Context,
    val chatId: String,
    val prepared: PreparedVideo,
    val cancelFlag: ConnectionCanceller,
    val generation: Int,
    val captionText: String,
    val request: DaniQuotedReply?,
    val targetId: String
) : Runnable {
    override fun run() {
        // Shared with the progress listener.
        val lastPercent = Ref.IntRef()
        lastPercent.element = -1
        val lastProgressAt = Ref.LongRef()
        val cleanupFile = Ref.ObjectRef<File?>()
        try {
            val result = AssistantSession.prepareUpload(context, chatId, prepared.tempFile, prepared.mime, cancelFlag)
            val uploadFile = result.file
            val mime = result.mime
            // Recorded before any early return, so the finally block can delete the scratch file.
            cleanupFile.element = result.scratchFile

            // The state is updated with 9 when cancelled before sending and with 10 when cancelled
            // after sending.
            if (cancelFlag.cancelFlag().get() || AssistantSession.uploadGeneration.get() != generation) {
                VoiceStateStore.updateState(StateReducer2(chatId, 9))
                return
            }

            val oversizeBytes = result.tierLimitBytes
            // A positive tierLimitBytes skips the upload. It is then reported in the argument slot
            // that receives file_bytes in the limit branch.
            if (oversizeBytes <= 0L) {
                val thumbBytes = prepared.thumbJpegBytes
                val onWifi = ApiClient.isOnWifi(context)
                val progressListener = UploadProgressListener(lastPercent, lastProgressAt, chatId)
                val response = ApiClient.uploadVideo(
                    context, uploadFile, mime, thumbBytes, captionText, null,
                    onWifi, request, targetId, cancelFlag, progressListener
                )

                if (cancelFlag.cancelFlag().get() || AssistantSession.uploadGeneration.get() != generation) {
                    VoiceStateStore.updateState(StateReducer2(chatId, 10))
                    return
                }

                // Success needs a reply in which "ok" is not false and "auth_error" is not true.
                if (response != null && response.optBoolean("ok", true) && !response.optBoolean("auth_error", false)) {
                    val imageId = response.optString("image_id", "").trim()
                    if (imageId.isNotEmpty()) {
                        val thumb = prepared.thumbJpegBytes
                        if (thumb != null) {
                            MediaCache.saveImage(context, imageId, thumb, prepared.previewBitmap)
                        }
                    }
                    val videoId = response.optString("video_id", "").trim()
                    if (videoId.isNotEmpty()) {
                        MediaCache.storeChatVideo(context, videoId, uploadFile)
                    }
                    val conversationId = AssistantSession.resolveConversationId(context, chatId, targetId, true, captionText, response, request)
                    val hasMessages = response.has("messages") || response.has("recent_tts_ids")
                    // A reply without "messages" or "recent_tts_ids" is applied as partial.
                    AssistantSession.applyResponse(context, response, isPartial = !hasMessages)
                    AssistantSession.refreshUi()
                    AssistantSession.persistState()
                    // Polls only when no conversation is active or the upload's conversation is
                    // the active one. Poll results apply only while the generation is unchanged.
                    if (AssistantSession.activeConversationId.isEmpty() || AssistantSession.activeConversationId == conversationId) {
                        val state = ApiClient.pollState(context, 0, 0, conversationId, null)
                        if (state != null && AssistantSession.uploadGeneration.get() == generation) {
                            AssistantSession.applyResponse(context, state)
                        } else if (!hasMessages && AssistantSession.uploadGeneration.get() == generation) {
                            // If the poll failed, a partial reply is re-applied as complete.
                            AssistantSession.applyResponse(context, response, isPartial = false)
                        }
                    }
                } else if (AssistantSession.isLimitError(response)) {
                    val limitMb = response?.optLong("limit_mb", -1L) ?: -1L
                    // Prefers limit_bytes when it is positive. Otherwise limit_mb is converted,
                    // for example 50 MB to 52428800 bytes. Otherwise the stored video limit is
                    // used.
                    val limitBytes = if ((response?.optLong("limit_bytes", -1L) ?: -1L) > 0L) {
                        response!!.optLong("limit_bytes")
                    } else if (limitMb > 0L) {
                        limitMb * 1048576L
                    } else {
                        PairingStore.getVideoLimitBytes(context)
                    }
                    AssistantSession.reportFileLimit(
                        context, chatId,
                        response?.optLong("file_bytes", uploadFile.length()) ?: uploadFile.length(),
                        limitBytes, false
                    )
                } else {
                    // English text is used when no app context is available for localizing.
                    var message = "Upload failed — Tap to remove"
                    val appContext = Localizer.appContext
                    if (appContext != null) {
                        message = Localizer.localize(appContext, "Gửi thất bại — Chạm để xóa", "Upload failed — Tap to remove")
                    }
                    AssistantSession.markUploadFailed(chatId, message)
                }
            } else {
                AssistantSession.reportFileLimit(context, chatId, oversizeBytes, result.limitExceededBytes, false)
            }
        } finally {
            // The removal is keyed on both the chatId and this task's canceller.
            AssistantSession.pendingUploads.remove(chatId, cancelFlag)
            try {
                // Deletion failures are ignored so the remaining cleanup still runs.
                if (prepared.tempFile.exists()) prepared.tempFile.delete()
            } catch (_: Throwable) {
            }
            try {
                val scratch = cleanupFile.element
                if (scratch != null && scratch.exists()) {
                    scratch.delete()
                }
            } catch (_: Throwable) {
            }
            // Runs after every outcome, including early returns and exceptions.
            AssistantSession.onUploadFinished(context)
            AssistantSession.persistState()
        }
    }
}
