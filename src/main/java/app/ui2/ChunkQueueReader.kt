package app.ui2

import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/** Đọc byte từ hàng đợi chunk của ChunkStream vào dst; trả -1 khi phiên không còn hiện hành,
 *  chờ quá 16s (đặt timedOut) hoặc stream đã kết thúc. */
class ChunkQueueReader(
    private val sessionId: Int,
    private val requestId: Int,
    private val pendingChunk: Ref.ObjectRef<ByteArray?>,
    private val chunkOffset: Ref.IntRef,
    private val stream: ChunkStream,
    private val timedOut: Ref.BooleanRef,
) : (ByteArray, Int, Int) -> Int {
    override fun invoke(dst: ByteArray, offset: Int, length: Int): Int {
        var chunk: ByteArray
        while (true) {
            // The session is checked before and after the blocking poll, because playback can move
            // on during a wait of up to 16 seconds.
            if (!AssistantSession.isCurrent(sessionId, requestId)) return -1
            val pending = pendingChunk.element
            // Chunk đang đọc dở còn dữ liệu thì đọc tiếp
            if (pending != null && chunkOffset.element < pending.size) {
                chunk = pending
                break
            }
            val polled = stream.queue.poll(16L, TimeUnit.SECONDS)
            if (!AssistantSession.isCurrent(sessionId, requestId)) return -1
            if (polled == null) {
                timedOut.element = true
                return -1
            }
            // An empty chunk carries no data. The loop keeps polling unless the stream has
            // finished.
            if (polled.size != 0) {
                pendingChunk.element = polled
                chunkOffset.element = 0
                chunk = polled
                break
            }
            // Chunk rỗng: dừng nếu stream đã xong, ngược lại chờ tiếp
            if (stream.finished) return -1
        }
        // Example: a 1000-byte chunk at offset 600 with a length of 512 copies 400 bytes. The next
        // call then polls a new chunk.
        val count = minOf(length, chunk.size - chunkOffset.element)
        System.arraycopy(chunk, chunkOffset.element, dst, offset, count)
        chunkOffset.element += count
        // A fully consumed chunk is cleared so the next call polls the queue.
        if (chunkOffset.element >= chunk.size) {
            pendingChunk.element = null
            chunkOffset.element = 0
        }
        return count
    }
}
