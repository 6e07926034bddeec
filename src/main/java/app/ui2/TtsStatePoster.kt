/*
 * Posts the speech playback state to the server. The post is skipped when the session's current
 * speech generation no longer matches requestId. Any failure, including a null context, is
 * swallowed.
 */
package app.ui2

import android.content.Context
import org.json.JSONObject

class TtsStatePoster(val playing: Boolean, val requestId: Int, val context: Context?, val ttsId: Int) : Runnable {
    override fun run() {
        try {
            if (playing && !(AssistantSession.isSpeaking && AssistantSession.ttsGeneration.get() == requestId)) {
                return
            }
            if (!playing && AssistantSession.isSpeaking && AssistantSession.ttsGeneration.get() != requestId) {
                return
            }
            ApiClient.request(context!!, "POST", "/api/mobile/tts_state", JSONObject().put("playing", playing).put("tts_id", ttsId), true, 2500, 2500)
        } catch (e: Throwable) {
        }
    }
}
