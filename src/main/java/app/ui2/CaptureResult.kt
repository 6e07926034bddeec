/*
 * Holds one capture's source bitmap, JPEG bytes and preview, plus rotation, crop and detections
 * that start at zero, null or empty.
 */
package app.ui2

import android.graphics.Bitmap
import android.graphics.RectF

class CaptureResult(
    val timestampMs: Long,
    val sourceBitmap: Bitmap,
    var finalJpegBytes: ByteArray,
    var previewBitmap: Bitmap
) {
    var rotationDegrees: Int = 0
    var cropRect: RectF? = null
    var detections: List<Any?> = emptyList<Any>()
}
