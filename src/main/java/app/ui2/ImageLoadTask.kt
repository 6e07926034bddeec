package app.ui2

import android.content.Context
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.net.URLEncoder

/**
 * Loads one chat image for a bubble on MediaCache's executor: from the phone's cache when it is
 * there, else from the paired computer (GET /api/dani/image?id=…), which is then cached. The
 * result, null when neither has it, goes to [callback] on the main thread.
 */
class ImageLoadTask(
    private val appContext: Context,
    private val imageId: String,
    private val maxSide: Int,
    private val callback: (Bitmap?) -> Unit,
) : Runnable {
    override fun run() {
        var bitmap = MediaCache.loadImageFromDisk(maxSide, appContext, imageId)
        if (bitmap == null) {
            val body = ByteArrayOutputStream()
            if (ApiClient.download(appContext, "/api/dani/image?id=" + URLEncoder.encode(imageId, "UTF-8"), body)) {
                MediaCache.saveImage(appContext, imageId, body.toByteArray(), null)
                bitmap = MediaCache.loadImageFromDisk(maxSide, appContext, imageId)
            }
        }
        val result = bitmap
        MediaCache.mainHandler.post { callback(result) }
    }
}
