/*
 * Passes the result of a media3 Transformer export to a waiting thread. Whichever of completion or
 * error comes first writes the outcome to success and counts down done, so a waiter can read
 * success after await returns.
 */
package app.ui2

import android.util.Log
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class VideoTranscodeListener(
    val exported: AtomicBoolean,
    val success: AtomicBoolean,
    val done: CountDownLatch
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // compareAndSet on exported lets only the first callback set the result and count down;
        // later callbacks change nothing.
        if (exported.compareAndSet(false, true)) {
            success.set(true)
            done.countDown()
        }
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        // Errors are logged even when they arrive after a result has already been recorded.
        Log.w("DaniVideoCompressor", "Transcode fallback: " + exportException.message)
        if (exported.compareAndSet(false, true)) {
            success.set(false)
            done.countDown()
        }
    }
}
