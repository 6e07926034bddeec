/*
 * No-argument overlay callback: mode 0 hides the session, and every other mode dismisses it with
 * animation.
 */
package app.ui2

class OverlayAction(
    private val owner: VoiceOverlaySession,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> owner.hide()
            1 -> owner.dismissWithAnimation()
            else -> owner.dismissWithAnimation()
        }
    }
}
