package app.ui2

import android.content.ComponentCallbacks2
import android.os.SystemClock
import com.cysarel.AssistActivity
import com.cysarel.DaniVoiceService
import com.cysarel.MainActivity

/** Forwards UI snapshots to the component selected by [kind]. */
class SnapshotDispatcher(val target: ComponentCallbacks2, val kind: Int) : StateListener {
    override fun onState(s: DaniUiSnapshot) {
        // kind must match the target's class. A mismatch throws ClassCastException when the first
        // snapshot arrives.
        when (kind) {
            0 -> (target as AssistActivity).onSnapshotUpdate(s)
            1 -> {
                val o = target as VoiceOverlaySession
                o.promptView?.applySnapshot(s)
                val h = o.mainHandler
                val hide = o.hideRunnableDelayed
                // Any active state cancels a pending hide and records that this session has
                // actually started listening.
                if (s.isAwake || s.isSpeaking ||
                    s.state == "listening" || s.state == "thinking"
                ) {
                    o.startedListening = true
                    h.removeCallbacks(hide)
                } else if (o.startedListening && !o.hiding && s.state == "idle") {
                    // Hide the overlay shortly after the conversation returns to idle.
                    val elapsed = SystemClock.uptimeMillis() - o.showTimeMillis
                    // Idle snapshots within 850 ms of showing are ignored. Otherwise any pending
                    // hide is replaced by one that runs 350 ms later.
                    if (elapsed > 850) {
                        h.removeCallbacks(hide)
                        h.postDelayed(hide, 350)
                    }
                }
            }
            2 -> (target as DaniVoiceService).handleBusSnapshot(s)
            else -> (target as MainActivity).renderSnapshot(s)
        }
    }
}
