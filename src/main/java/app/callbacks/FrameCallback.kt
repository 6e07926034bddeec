package app.callbacks

import android.graphics.Bitmap

/** Told of each screen frame FrameCache receives, on the main thread. */
fun interface FrameCallback {
    fun onFrame(bitmap: Bitmap)
}
