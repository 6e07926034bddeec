package app.ui2

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

object VoiceStateStore {

    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val listeners = CopyOnWriteArraySet<StateListener>()
    val stateLock = Any()
    val busyCount = AtomicInteger(0)
    @Volatile var busyListener: ((Boolean) -> Unit)? = null

    @JvmField @Volatile
    var state = DaniUiSnapshot()

    /**
     * A new listener receives the current state at once, so it never waits for the next change.
     */
    fun addListener(listener: StateListener) {
        listeners.add(listener)
        listener.onState(state)
    }

    fun removeListener(listener: StateListener) {
        listeners.remove(listener)
    }

    /**
     * Reducers come as lambdas and as the app's reducer classes typed (Any?) -> Any?; each returns
     * the next snapshot. The reducer runs synchronously on the calling thread.
     */
    @JvmStatic
    fun updateState(mutation: (DaniUiSnapshot) -> Any?) {
        val snapshot = synchronized(stateLock) {
            val current = state
            val next = mutation(current) as DaniUiSnapshot
            // synchronized is inline, so this return leaves updateState. An unchanged state notifies
            // no listener.
            if (next == current) return
            state = next
            next
        }
        // On the main thread, listeners run synchronously with the exact snapshot produced.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listeners.forEach { it.onState(snapshot) }
        } else {
            // Off the main thread, listeners get the state that is current when the post runs
            mainHandler.post { listeners.forEach { it.onState(state) } }
        }
    }

    fun isBusy(): Boolean = busyCount.get() > 0

    fun beginBusy() {
        val prev = busyCount.incrementAndGet()
        // The listener is told true only on the transition from 0 to 1 busy holders.
        if (prev == 1) busyListener?.invoke(true)
    }

    fun endBusy() {
        // The count never goes below zero, so an extra endBusy cannot leave it negative.
        val n = busyCount.updateAndGet { if (it > 0) it - 1 else 0 }
        if (n == 0) busyListener?.invoke(false)
    }

}
