/*
 * Holds one chat message together with its attachments, images, video and spoken-audio ids, where
 * several media kinds exist both as a single field and as a list. The resolved methods read the
 * list first and fall back to the single field, so callers get one list either way. The TTS
 * methods map an audio id back to the part of the text it speaks.
 */
package app.ui2

data class DaniMessage(
    val id: Int,
    val ts: Double,
    val role: String,
    val source: String,
    val text: String,
    val cid: String,
    val ttsId: Int = 0,
    val ttsIds: List<Int> = emptyList(),
    val ttsSegments: List<TtsSegment> = emptyList(),
    val ttsDurationMs: Int = 0,
    val imageId: String = "",
    val imageIds: List<String> = emptyList(),
    val videoId: String = "",
    val fileId: String = "",
    val fileName: String = "",
    val fileSize: Long = 0,
    val fileMime: String = "",
    val files: List<DaniFileAttachment> = emptyList(),
    val originalText: String = "",
    val autoCorrected: Boolean = false,
    val userEdited: Boolean = false,
    val agentName: String = "",
    val replyToId: Int,
    val replyToSender: String,
    val replyToText: String,
    val replyToIsIde: Boolean,
) {
    /**
     * When falling back, a blank name becomes the file id, a negative size becomes 0 and a blank
     * type becomes application/octet-stream.
     */
    fun resolvedFiles(): List<DaniFileAttachment> {
        val attached = files
        if (attached.isNotEmpty()) return attached
        if (fileId.isNotEmpty()) {
            // Fall back to the single top-level file fields.
            return listOf(
                DaniFileAttachment(
                    fileId = fileId,
                    fileName = fileName.ifBlank { fileId },
                    fileSize = fileSize.coerceAtLeast(0L),
                    mimeType = fileMime.ifBlank { "application/octet-stream" },
                ),
            )
        }
        return emptyList()
    }
    fun resolvedImageIds(): List<String> = if (imageIds.isNotEmpty()) imageIds else if (imageId.isNotEmpty()) listOf(imageId) else emptyList()
    fun resolvedTtsIds(): List<Int> = if (ttsIds.isNotEmpty()) ttsIds else if (ttsId > 0) listOf(ttsId) else emptyList()
    /**
     * Ids of zero or below never match, so the default ttsId of 0 is never treated as an audio id.
     */
    fun hasTtsSegment(wavId: Int): Boolean {
        if (wavId <= 0) return false
        if (ttsId == wavId) return true
        if (ttsIds.contains(wavId)) return true
        return ttsSegments.any { it.ttsId == wavId }
    }
    /**
     * A segment whose end is not past its start is passed over for the whole-text check: for text
     * "hello", a message-level id gives (0, 5).
     */
    fun findTtsRange(wavId: Int): Pair<Int, Int>? {
        if (wavId <= 0) return null
        val seg = ttsSegments.firstOrNull { it.ttsId == wavId }
        if (seg != null && seg.end > seg.start) return Pair(seg.start, seg.end)
        if (ttsId == wavId || ttsIds.contains(wavId)) return Pair(0, text.length)
        return null
    }
}
