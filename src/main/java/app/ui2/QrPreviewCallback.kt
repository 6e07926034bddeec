/*
 * Decodes QR codes from camera preview frames, at most about once every 95 ms, using only the
 * luminance plane. If the upright frame fails and rotationSteps is a quarter turn off, it retries
 * on a copy rotated 90 degrees. The shared found flag lets handlePairingQr run for one result
 * only, and later frames return at once.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.hardware.Camera
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class QrPreviewCallback(
    private val found: AtomicBoolean,
    private val lastScanTime: Ref.LongRef,
    private val frameWidth: Ref.IntRef,
    private val frameHeight: Ref.IntRef,
    private val reader: MultiFormatReader,
    private val rotationSteps: Ref.IntRef,
    private val activity: Activity,
    private val dialog: Dialog
) : Camera.PreviewCallback {
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (found.get() || data == null) return
        val now = System.currentTimeMillis()
        if (now - lastScanTime.element < 95L) return
        lastScanTime.element = now
        val w = frameWidth.element
        val h = frameHeight.element
        // The Y plane alone needs w*h bytes, so an unknown size or a shorter buffer skips the
        // frame.
        if (w <= 0 || h <= 0 || data.size < w * h) return
        try {
            val source = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
            var result: Result? = PairingDialogs.decodeBarcode(reader, source)
            if (result == null && rotationSteps.element % 180 != 0) {
                val rotated = ByteArray(w * h)
                var dest = 0
                // Column x of the source becomes row x of the copy, read bottom to top. This is a
                // clockwise turn, and the copy is h wide and w high.
                for (x in 0 until w) {
                    for (y in h - 1 downTo 0) {
                        rotated[dest++] = data[y * w + x]
                    }
                }
                result = PairingDialogs.decodeBarcode(reader, PlanarYUVLuminanceSource(rotated, h, w, 0, 0, h, w, false))
            }
            if (result == null) return
            // compareAndSet makes sure only the first successful frame proceeds, even if two
            // frames decode.
            if (found.compareAndSet(false, true)) {
                val text = result.text
                PairingDialogs.handlePairingQr(activity, dialog, text)
            }
        } catch (_: Throwable) {
            // ignore
        } finally {
            // The reader is reset after every frame, decoded or not.
            reader.reset()
        }
    }
}
