/*
 * One object serves two callback shapes: the two-argument form opens a conversation by id and
 * title, and the one-argument form runs the action picked by kind. Kind 1 toggles a conversation's
 * pin, saves the pins, marks pin sync dirty, and reorders the shared UI state so pinned items
 * lead. It then queues a ConversationFetchTask carrying a fresh request sequence number. Kinds 2
 * and 3 forward to VoiceActions, and every other kind goes to the activity.
 */
package app.ui2

import android.os.SystemClock
import com.cysarel.MainActivity

class ServiceCallbacks(
    private val activity: MainActivity,
    private val kind: Int,
) : (String, String) -> Any?, (Any?) -> Any? {

    /**
     * Kind 0 sends every one-argument call to the else branch, so the argument must then be a
     * PendingMediaUpload.
     */
    constructor(activity: MainActivity) : this(activity, 0)

    override fun invoke(cid: String, title: String): Any? {
        AssistantSession.openConversation(activity.applicationContext, cid, title)
        return Unit
    }

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            1 -> {
                val ctx = activity.applicationContext.applicationContext
                // A non-String argument throws a ClassCastException here.
                val cid = (arg as String).trim()
                // Blank ids and "new" skip the whole update and just return Unit.
                if (cid.isNotEmpty() && cid != "new") {
                    val pinId = cid.trim()
                    // Toggle the pin: unpin when already pinned, otherwise pin at the front.
                    val selectedPinned = if (pinId.isEmpty() || pinId == "new") {
                        false
                    } else {
                        val pins = PairingStore.loadPinnedConversationIds(ctx).toMutableList()
                        if (pins.contains(pinId)) {
                            pins.removeAll { it == pinId }
                            PairingStore.savePinnedConversationIds(pins, ctx)
                            false
                        } else {
                            pins.add(0, pinId)
                            PairingStore.savePinnedConversationIds(pins, ctx)
                            true
                        }
                    }
                    val seq = AssistantSession.pinRequestSeq.incrementAndGet()
                    AssistantSession.lastPinChangeAt = SystemClock.elapsedRealtime()
                    PairingStore.setPinnedSyncDirty(ctx, true)
                    val currentPinned = PairingStore.loadPinnedConversationIds(ctx)
                    val pinnedSet = currentPinned.toSet()
                    var reordered: List<DaniConversationItem>? = null
                    // Move pinned conversations to the front, in pin order.
                    VoiceStateStore.updateState { snap ->
                        val byId = snap.conversations.associateBy { it.cid }
                        // For pins [b, a] and conversations [a, b, c] this yields [b, a, c];
                        // pinned ids absent from the snapshot are dropped from the list.
                        val ordered = currentPinned.mapNotNull { byId[it] } +
                            snap.conversations.filterNot { it.cid in pinnedSet }
                        reordered = ordered
                        snap.copy(conversations = ordered, pinnedCids = currentPinned)
                    }
                    // The cache is written only if the update lambda assigned reordered.
                    reordered?.let { PairingStore.saveConversationsCache(it, ctx) }
                    AssistantSession.recompose(ctx)
                    AssistantSession.ioExecutor.execute(
                        ConversationFetchTask(ctx, currentPinned, cid, selectedPinned, seq, pinnedSet)
                    )
                }
                Unit
            }
            2 -> {
                VoiceActions.setVoiceNotifyService(activity, arg as Boolean)
                Unit
            }
            3 -> {
                VoiceActions.startLocalSession(activity, arg as String)
                Unit
            }
            else -> activity.pendingItemStructSig(arg as PendingMediaUpload)
        }
    }
}
