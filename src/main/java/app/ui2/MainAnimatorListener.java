/*
 * Passes each ValueAnimator frame to one of MainActivity's animation handlers, picked by the mode
 * given at construction.
 */
package app.ui2;

import android.animation.ValueAnimator;

import com.cysarel.MainActivity;

/**
 * Modes 0 and 1 animate the quote bar (in and out), and any other mode the assistant bubble.
 */
public final class MainAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final MainActivity activity;

    public MainAnimatorListener(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        // Modes 0 and 1 reach the same quote handler and the mode itself is not passed on, so in
        // or out has to be read from the animator's values; 2 and above drive the bubble.
        switch (mode) {
            case 0:
                MainActivity.onQuoteAnimationUpdate(activity, animator);
            return;
            case 1:
                MainActivity.onQuoteAnimationUpdate(activity, animator);
            return;
            default:
                MainActivity.onAssistantBubbleAnimation(activity, animator);
            return;
            }
        }
}
