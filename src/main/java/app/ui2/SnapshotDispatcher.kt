/*
 * Routes each UI snapshot to one of four targets by kind, casting target to the class that kind
 * expects, so a mismatched target throws ClassCastException.
 */
package app.ui2

import android.content.ComponentCallbacks2
import android.os.SystemClock
import com.cysarel.AssistActivity
import com.cysarel.DaniVoiceService
import com.cysarel.MainActivity

/** Forwards UI snapshots to the component selected by [kind]. */
class SnapshotDispatcher(val target: ComponentCallbacks2, val kind: Int) : StateListener {
    override fun onState(s: DaniUiSnapshot) {
        when (kind) {
            0 -> (target as AssistActivity).onSnapshotUpdate(s)
            1 -> {
                val session = target as VoiceOverlaySession
                session.promptView?.applySnapshot(s)
                val handler = session.mainHandler
                val hide = session.hideRunnableDelayed
                // Any activity (awake, speaking, listening, thinking) marks listening as started
                // and cancels a pending hide. After that, an idle snapshot schedules the hide 350
                // ms later, but only once the overlay has been shown for more than 850 ms and is
                // not already hiding; an earlier idle snapshot leaves it shown.
                if (s.isAwake || s.isSpeaking ||
                    s.state == "listening" || s.state == "thinking"
                ) {
                    session.startedListening = true
                    handler.removeCallbacks(hide)
                } else if (session.startedListening && !session.hiding && s.state == "idle") {
                    // Hide the overlay shortly after the conversation returns to idle.
                    val elapsed = SystemClock.uptimeMillis() - session.showTimeMillis
                    if (elapsed > 850) {
                        handler.removeCallbacks(hide)
                        handler.postDelayed(hide, 350)
                    }
                }
            }
            2 -> (target as DaniVoiceService).handleBusSnapshot(s)
            else -> (target as MainActivity).renderSnapshot(s)
        }
    }
}
