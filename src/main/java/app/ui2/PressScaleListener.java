/*
 * Gives a view a press effect: it shrinks quickly to the given scale on touch down and springs
 * back to full size on release or cancel.
 */
package app.ui2;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

public final class PressScaleListener implements View.OnTouchListener {

    public final float scale;

    public PressScaleListener(float scale) {
        this.scale = scale;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            ViewPropertyAnimator animator = v.animate();
            // Each animate() call drives the view's single property animator, so a release during
            // the shrink retargets from the current size rather than jumping.
            animator.scaleX(scale).scaleY(scale).setDuration(105L).setInterpolator(AnimUtils.easeOutSoft).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            v.animate().scaleX(1f).scaleY(1f).setDuration(220L).setInterpolator(AnimUtils.overshootLarge).start();
        }
        return false; // let the click proceed
    }
}
