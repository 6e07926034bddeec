/*
 * Makes key the active conversation and replaces the list, pins and messages in a single copy.
 */
package app.ui2

internal class SumCountUpdate(
    private val items: ArrayList<DaniConversationItem>,
    private val key: String,
    private val label: String,
    private val pinnedIds: List<String>,
    private val messageList: List<DaniMessage>,
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot =
        prev.copy(
            activeCid = key,
            activeConvTitle = label,
            conversations = items,
            pinnedCids = pinnedIds,
            // The active conversation and negative counts add nothing to the unread total.
            unreadTotal = items.sumOf { c ->
                c.unreadCount.coerceAtLeast(0).let { if (c.cid == key) 0 else it }
            },
            messages = messageList,
        )
}
