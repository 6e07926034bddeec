package app.ui2

/**
 * A no-argument function. Invoking it clears VoiceWakeHelper.triggered.
 */
object ShutdownAction : Function0<Unit> {
    override fun invoke() {
        VoiceWakeHelper.triggered = false
    }
}
