package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import app.ui2.SelectableTextView as LinkTextView

class MorphAnimationEndListener(
    private val target: Any,
    private val value: Float,
    private val mode: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // mode decides the target's type. A target that does not match its mode throws
        // ClassCastException.
        when (mode) {
            0 -> {
                val bar = target as ComposerBarView
                // Snap to the final value so the morph callback, the layout and the drawing all
                // see the end state.
                bar.expandPhase = value
                bar.onTypingMorphUpdate?.invoke(value)
                bar.requestLayout()
                bar.postInvalidateIfVisible()
            }
            1 -> {
                val bd = target as GlowBorderDrawable
                // Reset only if the item stayed inactive and ended fully hidden. The 0.001 margin
                // absorbs float error at the end of the animation.
                if (!bd.active && value <= 0.001f) {
                    bd.progress = 0f
                    bd.cancelFrame()
                    bd.onHideCallback()
                    bd.host.invalidate()
                    bd.onFinishCallback()
                }
            }
            else -> {
                val ltv = target as LinkTextView
                if (!ltv.revealing && value <= 0.001f) {
                    ltv.progress = 0f
                    ltv.revealStart = 0
                    ltv.revealEnd = 0
                    ltv.previousStart = 0
                    ltv.previousEnd = 0
                    ltv.fadeProgress = 1f
                    ltv.activeId = -1
                    // The ticker is removed only while it is running, and the flag is cleared
                    // first.
                    if (ltv.tickerRunning) {
                        ltv.tickerRunning = false
                        ltv.removeCallbacks(ltv.ticker)
                    }
                    ltv.invalidate()
                }
            }
        }
    }
}
