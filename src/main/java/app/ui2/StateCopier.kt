package app.ui2

class StateCopier(
    val conversations: ArrayList<ConversationItem>,
    val extraItems: List<DaniMessage>,
    val replace: Boolean,
    val totalUnread: Int,
    val seenIds: LinkedHashSet<Int>,
    val sortOrder: Int
) : (DaniUiSnapshot) -> DaniUiSnapshot {
        /**
         * A non-empty override cid or title wins over prev. A negative sortOrder keeps
         * prev.sessionsSeq.
         */
        override operator fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot = prev.copy(
            activeCid = AssistantSession.overrideCid.ifEmpty { prev.activeCid },
            activeConvTitle = AssistantSession.overrideTitle.ifEmpty { prev.activeConvTitle },
            conversations = conversations,
            extraItems = extraItems,
            replaceContent = replace,
            totalUnread = totalUnread,
            renderedMessageIds = seenIds,
            sessionsSeq = if (sortOrder >= 0) sortOrder else prev.sessionsSeq
        )
    }
