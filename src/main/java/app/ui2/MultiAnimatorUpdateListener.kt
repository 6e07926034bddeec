/*
 * Copies each animation frame's value into an owner chosen by mode, then asks that owner to
 * redraw. Modes 0, 1 and 5 and up clamp the value to 0..1. Modes 2 to 4 pass it through raw, so
 * their animators must produce values in range themselves.
 */
package app.ui2

import android.animation.ValueAnimator

class MultiAnimatorUpdateListener(val owner: Any, val mode: Int) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(anim: ValueAnimator) {
        when (mode) {
            0 -> {
                (owner as SpinnerDrawable).sweepAngle = (anim.animatedValue as Float).coerceIn(0f, 1f)
                owner.hostView.invalidate()
            }
            1 -> {
                val v = (anim.animatedValue as Float).coerceIn(0f, 1f)
                (owner as ComposerBarView).expandPhase = v
                // The optional morph callback gets the same clamped value in the same frame as the
                // redraw.
                owner.onTypingMorphUpdate?.invoke(v)
                owner.postInvalidateOnAnimation()
            }
            2 -> (owner as SessionDrawer).applyFraction(anim.animatedValue as Float)
            3 -> {
                (owner as ToggleSwitch).progress = anim.animatedValue as Float
                owner.invalidate()
            }
            4 -> {
                (owner as ToggleSwitchView).progress = anim.animatedValue as Float
                owner.invalidate()
            }
            else -> {
                // Mode 5 and any unknown mode assume a GlowBorderDrawable. Each frame runs its
                // hide callback and schedules the next frame.
                val drawable = owner as GlowBorderDrawable
                drawable.progress = (anim.animatedValue as Float).coerceIn(0f, 1f)
                drawable.host.invalidate()
                drawable.onHideCallback()
                drawable.scheduleFrame()
            }
        }
    }
}
