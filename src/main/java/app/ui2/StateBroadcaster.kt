package app.ui2

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong

/** Phát state progress tới tất cả registered listeners theo generation counter.
 *  Broadcast đã post bị skip nếu có update mới hơn đã đến (generation khác hiện tại). */
object StateBroadcaster {

    @Volatile
    var currentLevel: Int = 0

    @Volatile
    var active: Boolean = false

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets listeners be added or removed from any thread while a broadcast is
     * iterating.
     */
    val listeners = CopyOnWriteArraySet<SourceHolder>()
    @JvmField
    val generation = AtomicLong(0)

    /**
     * Broadcast state progress (level in range 0..N, active flag) tới tất cả listeners.
     * Nếu có update mới hơn đến trước khi broadcast này được xử lý, broadcast cũ
     * bị skip — đó là cơ chế chống race.
     */
    fun notifyListeners(level: Int, progress: Float, active: Boolean) {
        // Clamp về [0,1]
        val clamped = progress.coerceIn(0f, 1f)
        // Khi active=false và level <= 0 → giữ currentLevel cũ.
        val resolvedLevel = if (!active && level <= 0) currentLevel else level
        // When inactive, the stored level is always 0, even though listeners still receive the
        // resolved level.
        currentLevel = if (active) resolvedLevel else 0
        this.active = active

        // The generation is raised on the main thread too, so any broadcasts already posted from
        // other threads become stale and are skipped.
        val gen = generation.incrementAndGet()
        val isMain = Looper.myLooper() == Looper.getMainLooper()
        // On the main thread, listeners run synchronously in this call and no generation check
        // applies.
        if (isMain) {
            // Đã trên Main Thread → gọi trực tiếp, không cần post queue.
            for (holder in listeners) {
                val textView = holder.owner
                textView.highlightLink(resolvedLevel, active)
            }
        } else {
            // Khác thread → post lên Main, kiểm tra generation mới nhất trước khi apply.
            mainHandler.post(BroadcastRunnable(gen, resolvedLevel, clamped, active))
        }
    }
}
