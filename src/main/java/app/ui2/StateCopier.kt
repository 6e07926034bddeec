/*
 * Builds a DaniUiSnapshot update that replaces the conversation list, pinned ids, unread total and
 * running ids with captured values. It keeps the previous active id and title when
 * AssistantSession's are empty, and keeps prev.sessionsSeq when sortOrder is negative.
 */
package app.ui2

class StateCopier(
    val conversations: ArrayList<DaniConversationItem>,
    val pinnedIds: List<String>,
    val replace: Boolean,
    val totalUnread: Int,
    val runningIds: LinkedHashSet<String>,
    val sortOrder: Int
) : (DaniUiSnapshot) -> DaniUiSnapshot {
        override operator fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot = prev.copy(
            activeCid = AssistantSession.activeConversationId.ifEmpty { prev.activeCid },
            activeConvTitle = AssistantSession.activeConversationTitle.ifEmpty { prev.activeConvTitle },
            conversations = conversations,
            pinnedCids = pinnedIds,
            autoRoutePinned = replace,
            unreadTotal = totalUnread,
            runningCids = runningIds,
            sessionsSeq = if (sortOrder >= 0) sortOrder else prev.sessionsSeq
        )
    }
