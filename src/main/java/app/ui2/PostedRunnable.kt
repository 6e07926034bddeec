package app.ui2

/**
 * Runnables posted to the main thread, picked by kind. Kind 7: a live-patch refresh was asked for
 * while one was already running, so its completion hears at once that nothing new was applied,
 * with the patch sequence in use. Kind 10: GlowBorderDrawable's animation frame.
 */
class PostedRunnable(private val target: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> {
                @Suppress("UNCHECKED_CAST")
                (target as (Boolean, Int) -> Unit).invoke(false, LivePatchManager.current.patchSeq)
            }
            10 -> {
                val drawable = target as GlowBorderDrawable
                // Cleared first, so scheduleFrame posts the next frame while it can still render.
                drawable.frameScheduled = false
                drawable.invalidateSelf()
                drawable.scheduleFrame()
            }
        }
    }
}
