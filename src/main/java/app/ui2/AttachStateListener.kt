/*
 * Forwards view attach and detach callbacks to one of two targets chosen by kind: 0 treats target
 * as a VoiceOverlaySession, and any other value treats it as a GlowBorderDrawable. The cast
 * happens inside each callback, so a target that does not match its kind throws ClassCastException
 * at that point.
 */
package app.ui2

import android.view.View

internal class AttachStateListener(private val target: Any, private val kind: Int) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        when (this.kind) {
            0 -> {
                val session = this.target as VoiceOverlaySession
                // The window is set up before the decor view is read; if reading it throws, decor
                // stays null and insets are still cleared from v upward.
                session.setupWindow()
                var decor: View? = null
                try {
                    decor = session.window?.window?.decorView
                } catch (t: Throwable) {
                }
                VoiceOverlaySession.clearInsetsUpTree(v, decor)
            }
            else -> {
                // Frames restart only while active or while progress is above 0.002, so a fully
                // faded border stays idle after reattaching.
                if ((this.target as GlowBorderDrawable).active || (this.target as GlowBorderDrawable).progress > 0.002f) {
                    (this.target as GlowBorderDrawable).scheduleFrame()
                }
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        when (this.kind) {
            0 -> {
            }
            else -> (this.target as GlowBorderDrawable).cancelFrame()
        }
    }
}
