package app.ui2

import android.graphics.Bitmap
import android.util.LruCache

/**
 * The decoded chat images in memory, by file id. [maxKb] is the budget in kilobytes; each bitmap
 * counts its pixel bytes, so the least recently shown ones go first once it is full.
 */
class BitmapCache(maxKb: Int) : LruCache<String, Bitmap>(maxKb) {
    override fun sizeOf(key: String, value: Bitmap): Int = (value.byteCount / 1024).coerceAtLeast(1)
}
