package app.ui2

import android.content.Context
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicReference

class TtsFetchTask(
    private val batch: Int,
    private val generation: Int,
    private val context: Context,
    private val ttsId: Int
) : Runnable {

    override fun run() {
        val pending = AssistantSession.pendingAudioKeys
        val connections = AssistantSession.activeConnections
        val httpRef = AtomicReference<HttpURLConnection?>(null)
        // The connection ref is registered for the whole fetch. The finally block always
        // unregisters it, disconnects any connection still held and clears the ttsId from
        // pendingAudioKeys, even after a failure.
        connections.add(httpRef)

        try {
            // Currency is checked before the request and again after it, because the session can
            // move on while the fetch runs.
            if (AssistantSession.isCurrent(batch, generation)) {
                val data = ApiClient.fetchTts(context, ttsId, httpRef)
                // Only cache payloads larger than 44 bytes while the request is still current
                if (data != null && data.size > 44 && AssistantSession.isCurrent(batch, generation)) {
                    val cache = AssistantSession.audioCache
                    // The cache holds at most 4 entries. A fifth insert first removes whichever
                    // key the map yields first.
                    if (cache.size >= 4) {
                        val first = cache.keys.firstOrNull()
                        if (first != null) cache.remove(first)
                    }
                    cache[ttsId] = data
                }
            }
        } catch (_: Throwable) {
        } finally {
            connections.remove(httpRef)
            val conn = httpRef.getAndSet(null)
            if (conn != null) {
                try { conn.disconnect() } catch (_: Throwable) {}
            }
            pending.remove(ttsId)
        }
    }
}
