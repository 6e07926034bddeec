/*
 * Runs a callback when an animation ends normally and skips it if the animation was cancelled
 * first.
 */
package app.ui2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class CancelAwareEndListener(
    private val owner: ComposerBarView,
    private val callback: () -> Unit,
) : AnimatorListenerAdapter() {
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    /**
     * Animator also calls onAnimationEnd after a cancel, so this flag is what keeps the callback
     * from running.
     */
    override fun onAnimationEnd(animation: Animator) {
        if (!cancelled) callback()
    }
}
