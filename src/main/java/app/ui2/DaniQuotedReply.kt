package app.ui2

/** A quoted reply attached to a message. */
data class DaniQuotedReply(val msgId: Int, val senderName: String, val isIde: Boolean, val text: String)
