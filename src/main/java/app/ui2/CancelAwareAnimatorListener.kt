/*
 * Returns a ComposerBarView to fully shown, unshifted and opaque when its animation ends normally,
 * and skips that reset after a cancel.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class CancelAwareAnimatorListener(val owner: ComposerBarView) : AnimatorListenerAdapter() {
        /**
         * Nothing clears this flag, so once it is set a reused listener skips every later end
         * reset.
         */
        var cancelled = false

        override fun onAnimationCancel(animation: Animator) {
            // A cancelled run must not reset the owner's state when it ends.
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) return
            owner.visibilityPhase = 1f
            owner.hideOffset      = 0f
            owner.translationY    = 0f
            owner.alpha           = 1f
            owner.postInvalidateIfVisible()
        }
    }
