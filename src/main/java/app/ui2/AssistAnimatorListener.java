/*
 * Forwards each ValueAnimator frame to AssistActivity's dim handlers, passing along a frame index
 * fixed at construction.
 */
package app.ui2;

import android.animation.ValueAnimator;

import com.cysarel.AssistActivity;

public final class AssistAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final int frameIndex;
    public final AssistActivity activity;

    public AssistAnimatorListener(AssistActivity activity, int frameIndex, int mode) { this.mode = mode; this.activity = activity; this.frameIndex = frameIndex; }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // Mode 0 applies the entrance dim; every other mode, not only 1, applies the dismiss dim,
        // and the animator supplies the current value.
        switch (mode) {
            case 0:
                AssistActivity.applyEntranceDim(activity, frameIndex, animator);
            return;
            default:
                AssistActivity.applyDismissDim(activity, frameIndex, animator);
            return;
            }
        }
}
