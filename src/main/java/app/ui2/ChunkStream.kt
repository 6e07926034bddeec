package app.ui2

import java.util.concurrent.LinkedBlockingQueue

/**
 * Reply audio the computer streams over the live link: 16-bit PCM chunks at [sampleRate], fed by
 * the socket's reader and played by the session while the playback ([ownerId], [generation]) is
 * current. [finished] marks the end of the stream.
 */
class ChunkStream(@Volatile var ownerId: Int, val generation: Int, val sampleRate: Int) {
    val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile var finished: Boolean = false
}
