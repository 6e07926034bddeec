/*
 * Resets an owner's drawing state when an animation stops. Mode 0 marks a SpinnerDrawable as
 * inactive; other modes finish the fade on a SelectableTextView.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class MultiAnimatorListener(val owner: Any, val mode: Int) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator) {
        if (mode == 0) {
            (owner as SpinnerDrawable).sweepAngle = -1f
            return
        }
        super.onAnimationCancel(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        // In other modes the fade is set to complete and the previous range is cleared before
        // redrawing.
        if (mode != 0) {
            (owner as SelectableTextView).run { fadeProgress = 1f; previousStart = 0; previousEnd = 0; invalidate() }
            return
        }
        val drawable = owner as SpinnerDrawable
        // A sweepAngle of -1 is set both here and on cancel, so the spinner ends in the same state
        // however it stops.
        drawable.sweepAngle = -1f
        drawable.hostView.invalidate()
    }
}
