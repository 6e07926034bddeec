package app.ui2

import android.content.Context

/**
 * Posted to VoiceWakeHelper's main thread. Mode 1, posted when the voice is stopped, re-arms the
 * passive trigger so the next wake opens the overlay again; other modes check the current
 * snapshot for a wake.
 */
class VoiceWakeTask(private val context: Context, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            1 -> VoiceWakeHelper.triggered = false
            else -> VoiceWakeHelper.maybeTrigger(context, VoiceStateStore.state)
        }
    }
}
