/*
 * Runnable with two behaviours chosen by its constructor. Kind 0 sends a wake or stop command and
 * applies the reply. Kind 1 calls a callback with the flag and the id.
 */
package app.ui2

import android.content.Context

/**
 * The primary constructor is private, so only the two public ones set kind, keeping each target
 * type matched to the cast in run.
 */
class VoiceActionTask private constructor(
    val kind: Int,
    val target: Any,
    val enabled: Boolean,
    val id: Int,
) : Runnable {
    constructor(context: Context, requestId: Int, continueConversation: Boolean) : this(0, context, continueConversation, requestId)

    constructor(action: (Boolean, Int) -> Unit, visible: Boolean, tabId: Int) : this(1, action, visible, tabId)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                // A true flag sends "sleep", a false flag sends "stop".
                val command = if (enabled) "sleep" else "stop"
                val context = target as Context
                val response = ApiClient.sendWake(context, command, PairingStore.isPlayOnPc(context))
                // A "sleep" response is applied only while no newer request has started
                if (response != null && (!enabled || AssistantSession.wakeSequence.get() == id)) {
                    AssistantSession.applyResponse(context, response)
                }
            }
            else -> (target as (Boolean, Int) -> Unit).invoke(enabled, id)
        }
    }
}
