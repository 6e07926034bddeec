/*
 * Shares a main-looper Handler and an atomic generation counter that any thread can increment.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class MainThread {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static final AtomicInteger generationCounter = new AtomicInteger(0);
}
