/*
 * One function object whose behaviour is picked by mode. Most modes take a DaniUiSnapshot and
 * return an updated copy, while mode 2 stores a level, mode 15 compares strings and unknown modes
 * slice value by an IntRange. Each branch casts s directly, so the input type must match the mode.
 */
package app.ui2

internal class StateReducer2(private val value: String, private val mode: Int) : (Any?) -> Any? {
    override fun invoke(s: Any?): Any? {
        return when (this.mode) {
            // Modes 0 and 1 return the snapshot unchanged while speaking, so a transcript that
            // arrives during speech is dropped; mode 1 also resets voiceLevel to 0.
            0 -> (s as DaniUiSnapshot).let { p -> if (!p.isSpeaking) p.copy(state = "listening", liveTranscript = this.value) else p }
            1 -> (s as DaniUiSnapshot).let { p -> if (!p.isSpeaking) p.copy(state = "thinking", liveTranscript = this.value, voiceLevel = 0.0f) else p }
            2 -> {
                // The level is clamped to 1..5, so 0 becomes 1 and 9 becomes 5.
                AssistantSession.saveLevel((s as Number).toInt().coerceIn(1, 5), this.value)
                Unit
            }
            // The session's title wins unless it is empty, in which case the snapshot keeps its
            // current title.
            3 -> (s as DaniUiSnapshot).let { p -> p.copy(activeCid = this.value, activeConvTitle = AssistantSession.activeConversationTitle.ifEmpty { p.activeConvTitle }) }
            4 -> (s as DaniUiSnapshot).let { p ->
                val msgs = p.messages.map { m -> if (m.cid == "new" || m.cid.isEmpty()) m.copy(cid = this.value) else m }
                val uploads = p.pendingUploads.map { u -> if (u.cid == "new") u.copy(cid = this.value) else u }
                p.copy(activeCid = this.value, activeConvTitle = AssistantSession.activeConversationTitle.ifEmpty { p.activeConvTitle }, pendingUploads = uploads, messages = msgs)
            }
            5, 6, 7, 9, 10 -> (s as DaniUiSnapshot).let { p ->
                val nextUploads = p.pendingUploads.filter { u : PendingMediaUpload -> u.localId != this.value }
                p.copy(pendingUploads = nextUploads)
            }
            8 -> (s as DaniUiSnapshot).let { p ->
                // Stay busy while an upload for this conversation is still in flight.
                val anyActive = p.pendingUploads.isNotEmpty() && p.pendingUploads.any { u : PendingMediaUpload -> (u.cid.isEmpty() || u.cid == this.value) && (u.status == "uploading" || u.status == "processing") }
                // An upload with an empty cid counts for any conversation. The state drops to idle
                // only when no such upload is uploading or processing, agentBusy is false and
                // agRunning is false; canCancel follows the same flag.
                val keepAg = anyActive || AssistantSession.agentBusy || p.agRunning
                // Only the exact processing-message label is cleared; any other task label is
                // kept.
                p.copy(state = if (keepAg) p.state else "idle", daniTask = if (p.daniTask == "Đang xử lý tin nhắn...") "" else p.daniTask, canCancel = keepAg)
            }
            11 -> (s as DaniUiSnapshot).copy(appLang = this.value)
            12 -> (s as DaniUiSnapshot).copy(modelName = this.value)
            13 -> (s as DaniUiSnapshot).copy(voiceName = this.value)
            14 -> (s as DaniUiSnapshot).copy(modelName = this.value)
            15 -> (s as String) == this.value
            else -> {
                val range = s as IntRange
                // IntRange is inclusive, so last + 1 is the exclusive end: 2..4 on "abcdef" gives
                // "cde".
                this.value.subSequence(range.first, range.last + 1).toString()
            }
        }
    }
}
