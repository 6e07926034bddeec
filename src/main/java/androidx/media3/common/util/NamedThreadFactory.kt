package androidx.media3.common.util

import java.io.Serializable
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Thread factory shared by several call sites. [kind] selects how threads are created; [ref1]
 * holds the thread name or the counter for numbered threads.
 */
class NamedThreadFactory(val ref1: Serializable, val kind: Int) : ThreadFactory {
    override fun newThread(r: Runnable): Thread {
            return when (kind) {
                0, 1 -> Thread(r, ref1 as String)
                else -> { // numbered daemon threads
                    val seq = ref1 as AtomicInteger
                    // incrementAndGet numbers threads from 1, unique across every factory sharing
                    // this counter.
                    val t = Thread(r, "Acme-Chunk-${seq.incrementAndGet()}")
                    // Daemon threads do not keep the process alive.
                    t.isDaemon = true
                    return t
                }
            }
    }
}
