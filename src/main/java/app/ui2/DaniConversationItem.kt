/*
 * Holds one conversation's list-row state; MainLambda builds changed rows with copy, updating
 * pinned, running and taskText.
 */
package app.ui2

data class DaniConversationItem(
    val cid: String,
    val title: String,
    val preview: String,
    val workspace: String,
    val updatedTs: Double,
    val stepCount: Int,
    val running: Boolean,
    val taskText: String,
    val subagentCount: Int,
    val unreadCount: Int,
    val pinned: Boolean,
    val active: Boolean,
)
