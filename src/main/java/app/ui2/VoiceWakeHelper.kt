package app.ui2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

object VoiceWakeHelper {
    @Volatile
    var appContext: Context? = null

    var lastTriggerTime = 0L
    var triggered = false

    val mainHandler = Handler(Looper.getMainLooper())

    fun maybeTrigger(context: Context?, snap: DaniUiSnapshot) {
        if (context == null) return
        // Leaving the awake, listening and thinking states clears the latch so the next wake can
        // fire again.
        if (!snap.isAwake && snap.state != "listening" && snap.state != "thinking") {
            triggered = false
            return
        }
        if (!PairingStore.isPassiveHotwordEnabled(context)) return
        val isScreenOn =
            runCatching {
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // If the power service is unavailable, the screen is assumed to be on.
                pm?.isInteractive ?: true
            }.getOrDefault(true)
        if (!snap.serviceRunning || !snap.serviceEnabled || !isScreenOn || VoiceStateStore.isBusy()) return
        val now = SystemClock.uptimeMillis()
        // Fire once, and not again within 900 ms of the last trigger
        if (triggered || now - lastTriggerTime <= 900) return
        triggered = true
        lastTriggerTime = now
        VoiceSessionLauncher.showPassiveOverlay(false)
    }

    /** The service's own start state (listening, not awake) is no wake; it holds until the state moves on. */
    @Volatile var startPending = false

    /** The voice service started: wakes are looked for from now on, from a clean latch. */
    fun initialize(context: Context) {
        appContext = context.applicationContext
        triggered = false
        startPending = true
    }

    /**
     * Called with every snapshot the service sees, from any thread. The overlay opens on a wake,
     * so the snapshots of the service's own start (before [initialize], then its listening state)
     * are passed over.
     */
    fun applySnapshot(context: Context, snap: DaniUiSnapshot) {
        if (appContext == null || (startPending && !snap.isAwake && snap.state == "listening")) return
        startPending = false
        runOnMainThread { maybeTrigger(context, snap) }
    }

    /** The service stopped: no wake may open the overlay until it starts again. */
    fun shutdown() {
        appContext = null
        triggered = false
        mainHandler.removeCallbacksAndMessages(null)
    }

    fun post(task: Runnable) {
        mainHandler.post(task)
    }

    fun runOnMainThread(action: () -> Unit) {
        // Runs inline on the main thread; from any other thread the action is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainHandler.post { action() }
        }
    }
}
