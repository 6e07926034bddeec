/*
 * Acts as a snapshot reducer: given the previous DaniUiSnapshot it returns a data-class copy and
 * leaves the passed snapshot unchanged.
 */
package app.ui2

import kotlin.jvm.internal.Ref

// Fills the empty parts of the snapshot with the given fallback values.
internal class DeviceStateUpdate(
    private val fallbackTags: List<DaniMessage>,
    private val fallbackFiles: ArrayList<DaniConversationItem>,
    private val fallbackRefs: Ref.ObjectRef<List<String>>,
    private val fallbackCount: Int,
    private val fallbackName: String,
    private val keepFirst: Boolean,
    private val keepSecond: Boolean,
    private val fallbackLabel: String,
    private val fallbackDetail: String,
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    /**
     * Only the list, id, title, pin and unread fields fall back; the sync flag, PC name, speaker
     * and login state are always overwritten. The pinned list reads the ref's element when invoke
     * runs, not when the reducer is built, and an unread total of 0 or below takes fallbackCount.
     */
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot = prev.copy(
        messages = prev.messages.ifEmpty { fallbackTags },
        conversations = prev.conversations.ifEmpty { fallbackFiles },
        activeCid = prev.activeCid.ifEmpty { fallbackLabel },
        activeConvTitle = prev.activeConvTitle.ifEmpty { fallbackDetail },
        pinnedCids = prev.pinnedCids.ifEmpty { fallbackRefs.element },
        hasConversationsFromSync = keepFirst,
        unreadTotal = prev.unreadTotal.takeIf { it > 0 } ?: fallbackCount,
        currentPcName = fallbackName,
        speakerId = "Dani",
        loggedIn = keepSecond,
    )
}
