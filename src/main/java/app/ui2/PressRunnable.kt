/*
 * A callback posted by a SelectableTextView. Mode 0 is a frame tick that clears tickScheduled and
 * schedules another frame while shouldAnimate holds. Any other mode fires a long press on a
 * pressed LinkSpan and copies its URL.
 */
package app.ui2

import android.view.HapticFeedbackConstants

class PressRunnable(
    private val view: SelectableTextView,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                view.tickScheduled = false
                if (view.shouldAnimate()) {
                    view.invalidate()
                    view.scheduleFrame()
                }
            }
            else -> {
                val span = view.pressedSpan
                if (span is LinkSpan) {
                    view.longPressFired = true
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    view.copyLink(span.url)
                }
            }
        }
    }
}
