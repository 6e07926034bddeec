/*
 * Static pass-throughs that let callers reach Activity permission calls and the shared-element
 * ready signal without an instance. Each method forwards its arguments unchanged.
 */
package app.compat;

import android.app.Activity;
import android.app.SharedElementCallback;

public abstract class ActivityCompatHelper {
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * The callback is typed Object, so anything that is not an OnSharedElementsReadyListener
     * throws ClassCastException at this cast.
     */
    public static void notifySharedElementsReady(Object callback) {
        ((SharedElementCallback.OnSharedElementsReadyListener) callback).onSharedElementsReady();
    }
}
