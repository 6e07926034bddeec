/*
 * Per-frame update for ComposerBarView's show animation. The animated value passes through an
 * overshoot curve for visibilityPhase, and through an ease-out cubic curve for the slide offset
 * and for alpha, which is clamped to 0..1.
 */
package app.ui2

import android.animation.ValueAnimator
import app.ui.ViewHelpers

class FadeAnimatorListener(
    val owner: ComposerBarView,
    val startAlpha: Float,
    val endY: Float,
    val endAlpha: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        val eased = AnimUtils.easeOutCubic.getInterpolation(value)
        val overshoot = AnimUtils.overshootSmall.getInterpolation(value)
        owner.visibilityPhase = ViewHelpers.scaleAndOffset(1f, startAlpha, overshoot, startAlpha)
        // The offset starts at endY and reaches 0 at the end; for example, endY 40 with eased 0.5
        // gives 20.
        owner.hideOffset = endY * (1f - eased)
        owner.translationY = owner.hideOffset
        owner.alpha = ViewHelpers.scaleAndOffset(1f, endAlpha, eased, endAlpha).coerceIn(0f, 1f)
        owner.postInvalidateOnAnimation()
    }
}
