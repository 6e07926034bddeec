/*
 * Calls owner.connect with the non-null context; mode 0 does only that, other modes also clear
 * owner.connecting afterwards, even on failure.
 */
package app.ui2

import android.content.Context

class ContextRunnable(
    val owner: WebSocketClient,
    val context: Context?,
    val mode: Int
) : Runnable {
    override fun run() {
        if (mode == 0) {
            owner.connect(context!!)
        } else try {
            owner.connect(context!!)
        } finally {
            // Release the in-flight flag even if connecting fails
            owner.connecting.set(false)
        }
    }
}
