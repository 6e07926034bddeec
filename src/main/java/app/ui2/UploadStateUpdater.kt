/*
 * Produces the next snapshot for a finished upload. Two Ref holders carry extra results out
 * alongside the returned snapshot. resultRef is written only when the entry belongs to the current
 * conversation, and it is written even if the list is unchanged. offscreenMessage is written only
 * in the other branch, and only when addNewEntry is true. In both branches the upload matching
 * excludeId is dropped from pendingUploads.
 */
package app.ui2

import kotlin.jvm.internal.Ref

/**
 * Drops the excluded upload and either adds the user entry to the visible list or hands it back
 * through offscreenMessage.
 */
internal class UploadStateUpdater(private val targetCid: String, private val addNewEntry: Boolean, private val targetId: Int, private val isFile: Boolean, private val imageId: String, private val imageIds: ArrayList<String>, private val isVideo: Boolean, private val videoId: String, private val fileId: String, private val fileName: String, private val sizeBytes: Long, private val fileMime: String, private val files: ArrayList<DaniFileAttachment>, private val ts: Double, private val text: String, private val originalText: String, private val autoCorrected: Boolean, private val replyToId: Int, private val replyToSender: String, private val replyToText: String, private val replyToIsIde: Boolean, private val resultRef: Ref.ObjectRef<List<DaniMessage>>, private val offscreenMessage: Ref.ObjectRef<DaniMessage>, private val excludeId: String) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot {
        val nextUploads = prev.pendingUploads.filter { u -> u.localId != this.excludeId }
        // The session's active conversation id takes precedence; the snapshot's activeCid is used
        // only when the session id is empty.
        val cid = if (AssistantSession.activeConversationId.isEmpty()) prev.activeCid else AssistantSession.activeConversationId
        // The entry joins the visible list only when targetCid is empty, no conversation is known,
        // or targetCid matches it; otherwise messages stay as they are.
        val result = if (this.targetCid.length == 0 || cid.isEmpty() || this.targetCid == cid) {
            // File matches check both fileId and each attached file. Image matches apply only when
            // neither isVideo nor isFile is set. A positive targetId matches by message id
            // whatever the kind.
            val msgs = prev.messages
            // An entry for the same message, file, video or image is already present.
            val dup = msgs.isNotEmpty() && msgs.any { m ->
                (this.targetId > 0 && m.id == this.targetId) || (this.isFile && this.fileId != "" && (m.fileId == this.fileId || m.files.any { it.fileId == this.fileId })) || (this.isVideo && this.videoId.isNotEmpty() && m.videoId == this.videoId) || (!this.isVideo && !this.isFile && this.imageId.isNotEmpty() && (m.imageId == this.imageId || m.imageIds.contains(this.imageId)))
            }
            // A duplicate or a false addNewEntry leaves the list as it was, so repeated calls for
            // the same upload do not add a second entry.
            val newMsgs = if (dup) msgs else if (this.addNewEntry) {
                // A positive targetId is reused; otherwise the id is one above the highest
                // present, e.g. ids 3 and 7 give 8, and an empty list gives 1.
                val nextId = if (this.targetId > 0) this.targetId else (msgs.maxOfOrNull { m -> m.id } ?: 0) + 1
                // File entries carry fileId, caption, size, mime and refs and blank the image
                // fields; others use application/octet-stream.
                msgs + DaniMessage(nextId, this.ts, "user", "cysarel_app", this.text, this.targetCid, 0, emptyList(), emptyList(), 0, if (this.isFile) "" else this.imageId, if (this.isFile) emptyList() else this.imageIds, if (this.isVideo) this.videoId else "", if (this.isFile) this.fileId else "", if (this.isFile) this.fileName else "", if (this.isFile) this.sizeBytes else 0L, if (this.isFile) this.fileMime else "application/octet-stream", if (this.isFile) this.files else emptyList(), this.originalText, this.autoCorrected, false, "", this.replyToId, this.replyToSender, this.replyToText, this.replyToIsIde)
            } else msgs
            this.resultRef.element = newMsgs
            // Files are checked before video, so a call with both flags set gets the file label.
            // Without an app context, the English text is used.
            val taskLabel = when {
                this.isFile -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang xử lý tệp...", "Processing file...") else "Processing file..." }
                this.isVideo -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang phân tích video...", "Analyzing video...") else "Analyzing video..." }
                else -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang phân tích hình ảnh...", "Analyzing photo...") else "Analyzing photo..." }
            }
            // daniTask is updated whenever the conversation matches, even when a duplicate meant
            // no message was added.
            prev.copy(daniTask = taskLabel, pendingUploads = nextUploads, messages = newMsgs)
        } else {
            if (this.addNewEntry) {
                // The offscreen entry uses targetId when it is positive, else 1, rather than
                // numbering from the visible list.
                val bgId = if (this.targetId > 0) this.targetId else 1
                this.offscreenMessage.element = DaniMessage(bgId, this.ts, "user", "cysarel_app", this.text, this.targetCid, 0, emptyList(), emptyList(), 0, if (this.isFile) "" else this.imageId, if (this.isFile) emptyList() else this.imageIds, if (this.isVideo) this.videoId else "", if (this.isFile) this.fileId else "", if (this.isFile) this.fileName else "", if (this.isFile) this.sizeBytes else 0L, if (this.isFile) this.fileMime else "application/octet-stream", if (this.isFile) this.files else emptyList(), this.originalText, this.autoCorrected, false, "", this.replyToId, this.replyToSender, this.replyToText, this.replyToIsIde)
            }
            // Messages and daniTask stay as in prev; only the pending upload is removed.
            prev.copy(pendingUploads = nextUploads)
        }
        return result
    }
}
