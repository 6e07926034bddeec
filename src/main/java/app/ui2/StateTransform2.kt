/*
 * Reduces a DaniUiSnapshot for one event chosen by kind. Kind 0 marks the assistant awake with a
 * timeout of value milliseconds. Any other kind advances upload progress for the pending message
 * whose localId is the tag. When nothing changes it returns the same snapshot, so updateState
 * sends no listener update.
 */
package app.ui2

import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlin.math.max

class StateTransform2(
    val tag: Serializable,
    val value: Int,
    val kind: Int
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(state: DaniUiSnapshot): DaniUiSnapshot {
        when (kind) {
            0 -> {
                // A speaking or thinking state is returned untouched.
                if (state.isSpeaking || state.state == "thinking") return state
                return state.copy(
                    state = if ((tag as Ref.BooleanRef).element) "listening" else "awake",
                    isAwake = true,
                    awakeTimeoutRemainingMs = value
                )
            }
            else -> {
                val id = tag as String
                var changed = false
                val next = state.pendingUploads.map { message ->
                    if (message.localId != id) return@map message
                    // Progress never moves back, and failed stays failed. An uploading message at
                    // 90 given 97 becomes 97 and processing. Given 50, it stays at 90 and
                    // uploading, so the same message is kept.
                    val pct = max(message.progressPct, value)
                    val status =
                        if (message.status == "failed") "failed" else if (pct >= 96) "processing" else "uploading"
                    if (pct == message.progressPct && status == message.status) message else {
                        changed = true
                        message.copy(
                            progressPct = pct,
                            status = status
                        )
                    }
                }
                return if (changed) state.copy(messagesUpdated = true, pendingUploads = next) else state
            }
        }
    }
}
