/*
 * Advances a SelectableTextView animation one frame at a time. Mode 0 drives progress and any
 * other mode drives fadeProgress. Both clamp the value to 0..1, redraw and schedule the next
 * frame.
 */
package app.ui2

import android.animation.ValueAnimator

class ValueAnimUpdateListener(val owner: SelectableTextView, val mode: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(va: ValueAnimator) {
        when (mode) {
            0 -> {
                owner.progress = (va.animatedValue as Float).coerceIn(0f, 1f)
                owner.invalidate()
                owner.scheduleFrame()
            }
            else -> {
                owner.fadeProgress = (va.animatedValue as Float).coerceIn(0f, 1f)
                owner.invalidate()
                owner.scheduleFrame()
            }
        }
    }
}
