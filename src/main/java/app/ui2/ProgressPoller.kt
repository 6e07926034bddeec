/*
 * Runnable that polls a media3 Transformer for export progress and reports it as a step number. It
 * reschedules itself on the main-thread handler every 140 ms until it is cancelled.
 */
package app.ui2

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class ProgressPoller(
    val cancelled: AtomicBoolean,
    val cancelToken: ConnectionCanceller?,
    val transformerRef: Ref.ObjectRef<Transformer?>,
    val progressHolder: ProgressHolder,
    val onProgress: StateReducer2
) : Runnable {
    override fun run() {
        // It stops for good, without rescheduling, when cancelled, when the canceller's flag is
        // set, or when no transformer has been stored yet.
        if (cancelled.get() || (cancelToken?.cancelFlag()?.get() == true)) return
        val transformer = transformerRef.element ?: return
        try {
            if (transformer.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                // Maps 0..100 % export progress onto steps 1..5
                val mapped = (1 + (progressHolder.progress * 4 / 100)).coerceIn(1, 5)
                onProgress(mapped)
            }
        } catch (_: Throwable) {
        }
        // Errors from getProgress are ignored and polling goes on.
        if (!cancelled.get()) {
            MainThread.handler.postDelayed(this, 140L)
        }
    }
}
