/*
 * Reducer that appends the user's outgoing message to a UI snapshot and puts the snapshot into a
 * cancellable "thinking" state, echoing the text into typingDraft.
 */
package app.ui2

import android.content.Context

class AppendUserMessage(
    val replyTo: DaniQuotedReply?,
    val sentAt: Double,
    val content: String,
    val cid: String
) : Function1<DaniUiSnapshot, DaniUiSnapshot> {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot {
        // The new id is one above the largest existing id, so ids 3 and 7 give 8, and an empty
        // list gives 1.
        val messageId = (s.messages.maxOfOrNull { it.id } ?: 0) + 1
        // With no reply target, the reply fields fall back to 0, empty text and false.
        val added = DaniMessage(
            id = messageId,
            ts = sentAt,
            role = "user",
            source = "cysarel_app",
            text = content,
            cid = cid,
            replyToId = replyTo?.msgId ?: 0,
            replyToSender = replyTo?.senderName ?: "",
            replyToText = replyTo?.text ?: "",
            replyToIsIde = replyTo?.isIde ?: false
        )
        // An existing task label is kept, and only a blank one is replaced. Without an app context
        // the English text is used directly.
        var daniTask = s.daniTask
        if (daniTask.isBlank()) {
            val context: Context? = Localizer.appContext
            daniTask = if (context != null) Localizer.text(context, "Đang xử lý tin nhắn...", "Processing message...") else "Processing message..."
        }
        return s.copy(
            state = "thinking",
            daniTask = daniTask,
            typingDraft = content,
            canCancel = true,
            messages = s.messages + added
        )
    }
}
