package app.ui2

import android.app.Activity
import android.content.Context

/**
 * Dani's spoken replies on the phone, as the drawer's play/stop button drives them: stop the one
 * being spoken, or speak the last reply again.
 */
object Playback {
    /** A reply ([ttsId] is the one the snapshot says is speaking) is playing on the phone. */
    fun isActive(ttsId: Int): Boolean = ttsId > 0 && VoiceStateStore.state.isSpeaking

    fun stop(context: Context, ttsId: Int) = AssistantSession.stopPlayback(context)

    /**
     * Speaks the newest reply that has audio again. [manual] is the user's own request: it ends
     * what is playing and runs as a temp session, as a tap on a bubble's speaker does.
     */
    fun start(context: Context, manual: Boolean, activity: Activity) {
        val ids = VoiceStateStore.state.messages.lastOrNull { it.role != "user" && it.resolvedTtsIds().isNotEmpty() }?.resolvedTtsIds() ?: return
        if (manual) {
            VoiceActions.notifyTtsIds(activity, ids)
        } else {
            AssistantSession.sendTtsSegments(context, ids.map { TtsPlayItem(it, false, null) }, false)
        }
    }
}
