/*
 * Transforms a DaniUiSnapshot into a copy with the server title, input state, chrome visibility
 * and conversation list replaced. When markSelected is set, it also re-flags pinned conversations.
 */
package app.ui2

import kotlin.jvm.internal.Ref

class StateUpdater3(
    val useFallback: Boolean,
    val fallbackList: Ref.ObjectRef<List<DaniConversationItem>>,
    val markSelected: Boolean,
    val title: String,
    val enabled: Boolean,
    val visible: Boolean
) : (DaniUiSnapshot) -> DaniUiSnapshot {

    override fun invoke(snapshot: DaniUiSnapshot): DaniUiSnapshot {
        // fallbackList is read through its Ref at invoke time. It is used when forced or when the
        // snapshot has no conversations.
        val list = if (useFallback || snapshot.conversations.isEmpty()) {
            fallbackList.element
        } else {
            snapshot.conversations
        }

        val set = list.map { it.cid }.toSet()

        // Each pinned item is marked pinned only if its cid is in the chosen list. For example,
        // with list cids {a, b}, pinned a stays true and pinned c becomes false.
        val pinnedItems = if (!markSelected || snapshot.pinnedConversations.isEmpty()) {
            snapshot.pinnedConversations
        } else {
            snapshot.pinnedConversations.map { conv ->
                conv.copy(pinned = set.contains(conv.cid))
            }
        }

        // speakerId is always set to "Dani".
        return snapshot.copy(
            serverName = title,
            speakerId = "Dani",
            serverInputEnabled = enabled,
            nativeBottomChromeVisible = visible,
            pinnedConversations = pinnedItems,
            conversations = list
        )
    }
}
