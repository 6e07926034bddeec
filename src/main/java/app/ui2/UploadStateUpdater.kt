package app.ui2

import kotlin.jvm.internal.Ref

/**
 * Drops the excluded upload and either adds the user entry to the visible list or hands it back
 * through resultRefTwo.
 */
internal class UploadStateUpdater(private val modelId: String, private val addNewEntry: Boolean, private val targetId: Int, private val isFile: Boolean, private val fileKey: String, private val extraItems: ArrayList<String>, private val isVideo: Boolean, private val localKey: String, private val rawId: String, private val captionText: String, private val sizeBytes: Long, private val mimeKey: String, private val extraRefs: ArrayList<DaniFileAttachment>, private val durationSeconds: Double, private val sourceName: String, private val sourceUrl: String, private val isPending: Boolean, private val rank: Int, private val label: String, private val hint: String, private val flag: Boolean, private val resultRef: Ref.ObjectRef<List<DaniMessage>>, private val resultRefTwo: Ref.ObjectRef<DaniMessage>, private val excludeId: String) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot {
        val nextUploads = prev.pendingUploads.filter { u -> u.localId != this.excludeId }
        // A non-empty lastCid wins over the snapshot's activeCid.
        val cid = if (AssistantSession.activeConversationId.isEmpty()) prev.activeCid else AssistantSession.activeConversationId
        // The entry joins the visible list only when modelId is empty, no conversation is known,
        // or modelId matches it; otherwise messages stay as they are.
        val result = if (this.modelId.length == 0 || cid.isEmpty() || this.modelId == cid) {
            val msgs = prev.messages
            // An entry for the same message, file, video or image is already present.
            val dup = msgs.isNotEmpty() && msgs.any { m ->
                (this.targetId > 0 && m.id == this.targetId) || (this.isFile && this.rawId != "" && (m.fileId == this.rawId || m.files.any { it.fileId == this.rawId })) || (this.isVideo && this.localKey.isNotEmpty() && m.videoId == this.localKey) || (!this.isVideo && !this.isFile && this.fileKey.isNotEmpty() && (m.imageId == this.fileKey || m.imageIds.contains(this.fileKey)))
            }
            val newMsgs = if (dup) msgs else if (this.addNewEntry) {
                // A positive targetId is kept; otherwise max id plus one, e.g. ids 3 and 7 give 8,
                // an empty list gives 1.
                val nextId = if (this.targetId > 0) this.targetId else (msgs.maxOfOrNull { m -> m.id } ?: 0) + 1
                // File entries carry rawId, caption, size, mime and refs and blank the image
                // fields; others use application/octet-stream.
                msgs + DaniMessage(nextId, this.durationSeconds, "user", "cysarel_app", this.sourceName, this.modelId, 0, emptyList(), emptyList(), 0, if (this.isFile) "" else this.fileKey, if (this.isFile) emptyList() else this.extraItems, if (this.isVideo) this.localKey else "", if (this.isFile) this.rawId else "", if (this.isFile) this.captionText else "", if (this.isFile) this.sizeBytes else 0L, if (this.isFile) this.mimeKey else "application/octet-stream", if (this.isFile) this.extraRefs else emptyList(), this.sourceUrl, this.isPending, false, "", this.rank, this.label, this.hint, this.flag)
            } else msgs
            // Set even when the entry was a duplicate or not added.
            this.resultRef.element = newMsgs
            val st = when {
                this.isFile -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang xử lý tệp...", "Processing file...") else "Processing file..." }
                this.isVideo -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang phân tích video...", "Analyzing video...") else "Analyzing video..." }
                else -> Localizer.appContext.let { c -> if (c != null) Localizer.localize(c, "Đang phân tích hình ảnh...", "Analyzing photo...") else "Analyzing photo..." }
            }
            // daniTask is set even for a duplicate.
            prev.copy(daniTask = st, pendingUploads = nextUploads, messages = newMsgs)
        } else {
            if (this.addNewEntry) {
                // Without a targetId the entry gets id 1, not one derived from any list.
                val bgId = if (this.targetId > 0) this.targetId else 1
                this.resultRefTwo.element = DaniMessage(bgId, this.durationSeconds, "user", "cysarel_app", this.sourceName, this.modelId, 0, emptyList(), emptyList(), 0, if (this.isFile) "" else this.fileKey, if (this.isFile) emptyList() else this.extraItems, if (this.isVideo) this.localKey else "", if (this.isFile) this.rawId else "", if (this.isFile) this.captionText else "", if (this.isFile) this.sizeBytes else 0L, if (this.isFile) this.mimeKey else "application/octet-stream", if (this.isFile) this.extraRefs else emptyList(), this.sourceUrl, this.isPending, false, "", this.rank, this.label, this.hint, this.flag)
            }
            prev.copy(pendingUploads = nextUploads)
        }
        return result
    }
}
