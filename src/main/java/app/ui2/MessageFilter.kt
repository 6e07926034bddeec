/*
 * Builds a new UI snapshot from an old one. It rebuilds the active conversation's messages,
 * recomputes the cursor from them and prunes pending entries already matched in filterRef's list.
 * It then sets deleted ids and processedIndex, and flags the result for reload and render.
 */
package app.ui2

import org.json.JSONObject
import kotlin.jvm.internal.Ref

internal class MessageFilter(
    val json: JSONObject?,
    val excludedIds: LinkedHashSet<String>?,
    val userName: String,
    val includeSystem: Boolean,
    val limit: Int,
    val filterRef: Ref.ObjectRef<MutableList<DaniMessage>?>,
    val strictMatch: Boolean,
    val fallbackOrder: Int,
    val roomName: String
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot {
        // Uses the session's active conversation id, or the snapshot's own when that id is empty.
        val sess = AssistantSession.activeConversationId.ifEmpty { s.activeCid }
        val list = AssistantSession.buildMessages(
            s.messages,
            sess,
            json,
            excludedIds,
            null,
            null
        )
        val cursor = AssistantSession.computeCursor(
            sess,
            userName,
            includeSystem,
            limit,
            json,
            list,
            s.messageCursor
        )

        // Drop pending entries of this room that already arrived as real messages.
        val currFilter = filterRef.element
        // filterRef is read when the filter is invoked. Pruning is skipped if its list is null or
        // empty, or if nothing is pending.
        val nextPending = if (!currFilter.isNullOrEmpty() && s.pendingMessages.isNotEmpty()) {
            // An entry is dropped only for roomName and only on a match: by positive messageId, by
            // localId or alias id, by requestId, or by equal content when it is neither failed nor
            // edited.
            s.pendingMessages.filterNot { ph ->
                ph.room == roomName &&
                (ph.messageId > 0 && currFilter.any { it.id == ph.messageId } ||
                 ph.localId.isNotEmpty() && currFilter.any { m ->
                     m.localId == ph.localId || m.aliases.any { it.id == ph.localId }
                 } ||
                 ph.requestId.isNotEmpty() && currFilter.any { it.requestId == ph.requestId } ||
                 ph.content.isNotEmpty() && !ph.failed && !ph.edited && currFilter.any { it.content == ph.content })
            }
        } else s.pendingMessages

        // A non-null excludedIds replaces the snapshot's deleted set. A null keeps the old set.
        val deletedIds = excludedIds ?: s.deletedIds
        // processedIndex moves to fallbackOrder only under strictMatch with a non-negative value.
        // For example, strictMatch=true with fallbackOrder=-1 keeps the old index.
        val newProcessed = if (strictMatch && fallbackOrder >= 0) fallbackOrder else s.processedIndex

        return s.copy(
            messagesReloaded = true,
            needsRender = true,
            messages = list,
            messageCursor = cursor,
            deletedIds = deletedIds,
            processedIndex = newProcessed,
            pendingMessages = nextPending
        )
    }
}
