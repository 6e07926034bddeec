/*
 * Per-frame update for ComposerBarView's hide animation. The animated value feeds visibilityPhase
 * and, through scaleAndOffset with startY and endY, hideOffset, which is mirrored into
 * translationY.
 */
package app.ui2

import android.animation.ValueAnimator
import app.ui.ViewHelpers

class SlideAnimatorListener(
    val owner: ComposerBarView,
    val startAlpha: Float,
    val startY: Float,
    val endY: Float,
    val endAlpha: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        owner.visibilityPhase = ViewHelpers.scaleAndOffset(0.15f, startAlpha, value, startAlpha)
        owner.hideOffset = ViewHelpers.scaleAndOffset(endY, startY, value, startY)
        owner.translationY = owner.hideOffset
        // Alpha fades linearly from endAlpha to 0, so endAlpha 1 at value 0.25 gives 0.75, clamped
        // into 0..1.
        owner.alpha = (endAlpha * (1f - value)).coerceIn(0f, 1f)
        owner.postInvalidateOnAnimation()
    }
}
