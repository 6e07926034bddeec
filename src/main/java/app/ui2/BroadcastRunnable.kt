package app.ui2

/** Runnable that broadcasts a state-progress update (level, active) to all registered listeners —
 *  only if no newer update has arrived since this one was posted. */
class BroadcastRunnable(
    private val generation: Long,
    private val level: Int,
    progress: Float,
    private val active: Boolean
) : Runnable {

    override fun run() {
        // Each later notifyListeners call raises the generation, so this posted update is dropped
        // once anything newer has arrived.
        if (StateBroadcaster.generation.get() == generation) {
            for (sh in StateBroadcaster.listeners) {
                sh.owner.highlightLink(level, active)
            }
        }
    }
}
