/*
 * Runs a lambda. In mode 0 it then flushes and refreshes AssistantSession, swallowing any
 * throwable. Other modes let exceptions propagate.
 */
package app.ui2

class ThunkRunnable(
    private val action: () -> Unit,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                try {
                    action()
                    AssistantSession.flushState()
                    AssistantSession.refreshUi()
                } catch (_: Throwable) { }
            }
            else -> {
                action()
            }
        }
    }
}
