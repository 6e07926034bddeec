/*
 * Builds a state transform that sets the hibernation and battery-pause flags and zeroes voiceLevel
 * unless isSpeaking is true.
 */
package app.ui2

class SnapshotPowerUpdate(
    private val screenHibernating: Boolean,
    private val batteryPaused: Boolean,
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(snap: DaniUiSnapshot): DaniUiSnapshot {
        val keepVoice = if (snap.isSpeaking) snap.voiceLevel else 0f
        return snap.copy(
            screenHibernating = screenHibernating,
            batteryPaused = batteryPaused,
            voiceLevel = keepVoice,
        )
    }
}
