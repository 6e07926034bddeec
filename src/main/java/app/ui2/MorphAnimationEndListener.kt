/*
 * Finishes a morph animation on the target that mode selects. Mode 0 commits the final expandPhase
 * to a ComposerBarView. Mode 1 tears down a GlowBorderDrawable. Any other mode resets a
 * SelectableTextView's reveal state.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class MorphAnimationEndListener(
    private val target: Any,
    private val value: Float,
    private val mode: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        when (mode) {
            0 -> {
                // The target must match the mode; a mismatched type throws ClassCastException.
                val bar = target as ComposerBarView
                bar.expandPhase = value
                bar.onTypingMorphUpdate?.invoke(value)
                bar.requestLayout()
                bar.postInvalidateIfVisible()
            }
            1 -> {
                val glow = target as GlowBorderDrawable
                // Teardown runs only if the glow was not re-activated meanwhile and the end value
                // is at most 0.001, so a fade-in ending keeps the drawable.
                if (!glow.active && value <= 0.001f) {
                    glow.progress = 0f
                    glow.cancelFrame()
                    glow.onHideCallback()
                    glow.host.invalidate()
                    glow.onFinishCallback()
                }
            }
            else -> {
                val textView = target as SelectableTextView
                // Same rule as the glow: a reveal that restarted or ended above zero is left
                // untouched.
                if (!textView.revealing && value <= 0.001f) {
                    textView.progress = 0f
                    textView.revealStart = 0
                    textView.revealEnd = 0
                    textView.previousStart = 0
                    textView.previousEnd = 0
                    textView.fadeProgress = 1f
                    textView.activeId = -1
                    // The ticker is removed only while flagged running, keeping the flag and
                    // posted callbacks in step.
                    if (textView.tickerRunning) {
                        textView.tickerRunning = false
                        textView.removeCallbacks(textView.ticker)
                    }
                    textView.invalidate()
                }
            }
        }
    }
}
