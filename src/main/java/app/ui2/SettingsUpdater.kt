/*
 * Snapshot reducer that copies current settings from PairingStore into a DaniUiSnapshot. Mode 0
 * refreshes voice, lock and chat target mode. Any other mode refreshes hotword, narration,
 * auto-speak, voice and lock. Both modes set speakerId to "Dani".
 */
package app.ui2

import android.content.Context

class SettingsUpdater(
    private val context: Context,
    private val mode: Int,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any = when (mode) {
        0 -> {
            val current = p1 as DaniUiSnapshot
            val voiceEnabled = PairingStore.isVoiceEnabled(context)
            val locked = PairingStore.isDeviceLocked(context)
            current.copy(
                speakerId = "Dani",
                voiceEnabled = voiceEnabled,
                deviceLocked = locked,
                chatTargetMode = PairingStore.getChatTargetMode(context)
            )
        }
        else -> {
            val current = p1 as DaniUiSnapshot
            // autoSpeakEnabled is taken from the play-on-phone preference.
            current.copy(
                passiveHotwordEnabled = PairingStore.isPassiveHotwordEnabled(context),
                narrateIdeTasks = PairingStore.isNarrateIdeTasks(context),
                autoSpeakEnabled = PairingStore.isPlayOnPhone(context),
                speakerId = "Dani",
                voiceEnabled = PairingStore.isVoiceEnabled(context),
                deviceLocked = PairingStore.isDeviceLocked(context)
            )
        }
    }
}
