/*
 * Sends an edited chat message to the server, then brings the session in line with the reply. The
 * request carries the stored play-on-PC and target-mode settings, plus the conversation id when
 * one is given. After the call returns, all further work runs only if
 * AssistantSession.editGeneration still equals the generation captured for this task. The response
 * is applied, the state is saved, and for the active conversation the full state is polled to
 * replace a partial reply.
 */
package app.ui2

import android.content.Context
import org.json.JSONObject

class EditMessageTask(
    @JvmField val context: Context,
    @JvmField val messageId: Int,
    @JvmField val cleanText: String,
    @JvmField val redispatch: Boolean,
    @JvmField val targetCid: String,
    @JvmField val generation: Int
) : Runnable {

    override fun run() {
        val playOnPc = PairingStore.isPlayOnPc(context)
        val cancelRef = AssistantSession.editCallRef
        val cid = targetCid.trim()
        val payload = JSONObject().put("msg_id", messageId).put("text", cleanText).put("redispatch", redispatch)
            .put("play_on_pc", playOnPc).put("target_mode", PairingStore.getChatTargetMode(context))
        // A blank targetCid sends neither the cid field nor the X-Conversation-Id header.
        if (cid.length > 0) {
            payload.put("cid", cid)
        }
        val response = ApiClient.request(
            context,
            "POST",
            "/api/dani/edit_message",
            payload,
            connectTimeoutMs = 6500,
            readTimeoutMs = 38000,
            headers = if (cid.length > 0) mapOf("X-Conversation-Id" to cid) else null,
            cancelRef = cancelRef
        )
        val currentGeneration = AssistantSession.editGeneration
        // A newer edit has started meanwhile; its result wins.
        if (currentGeneration.get() == generation) {
            var conversationId = targetCid
            if (response != null) {
                conversationId = AssistantSession.resolveConversationId(context, targetCid, response)
            }
            if (response != null) {
                AssistantSession.applyResponse(
                    context,
                    response,
                    isPartial = !(response.has("messages") || response.has("recent_tts_ids"))
                )
            }
            AssistantSession.persistState()
            // The follow-up poll runs only when no conversation is active or the active one is the
            // one just edited.
            if (AssistantSession.activeConversationId.length == 0 ||
                AssistantSession.activeConversationId == conversationId
            ) {
                val state = ApiClient.pollState(context, 0, 0, conversationId, null)
                // The generation is checked again because the poll is a second round trip, during
                // which a newer edit may have started.
                if (state != null && currentGeneration.get() == generation) {
                    AssistantSession.applyResponse(context, state)
                } else if (response != null && !response.has("messages") && !response.has("recent_tts_ids") &&
                    currentGeneration.get() == generation
                ) {
                    // If the poll gives nothing, a partial edit reply is applied as complete
                    // instead.
                    AssistantSession.applyResponse(context, response, isPartial = false)
                }
            }
            // A task whose edit has been superseded skips this, so only the latest edit finishes
            // the session's edit state.
            AssistantSession.onEditFinished()
        }
    }
}
