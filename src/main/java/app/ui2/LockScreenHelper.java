/*
 * Lets the assist activity appear above the lock screen and turn the display on when it shows.
 */
package app.ui2;

import com.cysarel.AssistActivity;

public abstract class LockScreenHelper {
    public static final void showOverLockscreen(AssistActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static final void turnScreenOn(AssistActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
