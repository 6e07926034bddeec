/*
 * Holds the latest captured frame and its time in static volatile fields shared across threads,
 * with a getter that refuses unusable frames and a hook that forwards new frames to one listener.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.callbacks.FrameCallback;

public abstract class FrameCache {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Compared against SystemClock.uptimeMillis, so it has to be set from that clock, not wall
     * time.
     */
    public static volatile long timestampMillis = 0L;

    public static volatile Bitmap bitmap = null;

    public static volatile FrameCallback callback = null;

    public static final Bitmap getFreshBitmap() {
        // Read once into a local so the checks and the return all use the same bitmap even if
        // another thread swaps it.
        Bitmap b = bitmap;
        if (b == null) {
            return null;
        }
        if (b.isRecycled() || b.getWidth() <= 0 || b.getHeight() <= 0) {
            return null;
        }
        // bitmaps older than 4.5 s count as stale
        long age = SystemClock.uptimeMillis() - timestampMillis;
        // A frame stored 5,000 ms ago is rejected; one stored exactly 4,500 ms ago is still
        // returned.
        if (age > 4_500L) {
            return null;
        }
        return b;
    }

    /**
     * Hands a new frame to the registered listener, if any.
     */
    public static void notifyFrame(Bitmap frame) {
        FrameCallback cb = callback;
        if (cb != null) {
            cb.onFrame(frame);
        }
    }
}
