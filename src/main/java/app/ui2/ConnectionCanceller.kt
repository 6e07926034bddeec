/*
 * Cancels in-flight HTTP work once. cancel() sets a one-shot flag and runs any pending callback.
 * It then gathers the tracked connections and the current one, and hands them to a daemon thread
 * with a snapshot of host, token, session id and path. trackConnection registers connections as
 * they open, and disconnects late arrivals once cancel has run. Only tracked connections are
 * reached.
 */
package app.ui2

import java.net.HttpURLConnection
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class ConnectionCanceller {
    @Volatile
    var pendingCancel: (() -> Unit)? = null
    private val cancelled: AtomicBoolean = AtomicBoolean(false)
    private val currentConnection: AtomicReference<HttpURLConnection?> = AtomicReference(null)
    private val connections: ConcurrentHashMap.KeySetView<HttpURLConnection, Boolean> = ConcurrentHashMap.newKeySet()

    @Volatile
    var host: String = ""

    @Volatile
    var token: String = ""

    @Volatile
    var sessionId: String = ""

    @Volatile
    var cancelPath: String = "/api/dani/video/abort"

    fun cancel() {
        // Only the first call passes; later calls return immediately.
        if (!cancelled.compareAndSet(false, true)) {
            return
        }
        // Callback errors are swallowed so the connection teardown below still runs.
        try {
            pendingCancel?.invoke()
        } catch (_error: Throwable) {
        }
        val current: HttpURLConnection? = currentConnection.getAndSet(null)
        val pending: MutableList<HttpURLConnection> = ArrayList<HttpURLConnection>(connections)
        connections.clear()
        // The current connection is usually already in the set; the check avoids adding it twice.
        if (current != null && !pending.contains(current)) {
            pending.add(current)
        }
        // Settings are read into locals before host is cleared, so the task gets the values set at
        // cancel time.
        val serverHost: String = host
        val serverToken: String = token
        val streamSessionId: String = sessionId
        val endpoint: String = cancelPath
        host = ""
        Thread(
            CancelOrFeedbackTask(pending, serverHost, serverToken, streamSessionId, endpoint, 1),
            "CysaRel-CancelConn"
        ).apply { isDaemon = true }.start()
    }

    fun cancelFlag(): AtomicBoolean = cancelled

    fun trackConnection(connection: HttpURLConnection) {
        connections.add(connection)
        currentConnection.set(connection)
        if (cancelled.get()) {
            Thread(ConnectionDisconnector(connection), "CysaRel-CancelLateConn")
                .apply { isDaemon = true }
                .start()
        }
    }

    fun untrackConnection(connection: HttpURLConnection?) {
        if (connection == null) {
            return
        }
        connections.remove(connection)
        // Retries only while the current connection is still this one; if another thread replaced
        // it, that one is left alone.
        while (true) {
            if (currentConnection.compareAndSet(connection, null)) {
                break
            }
            if (currentConnection.get() !== connection) {
                break
            }
        }
    }
}
