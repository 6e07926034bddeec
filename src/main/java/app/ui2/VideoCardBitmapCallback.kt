/*
 * Applies a freshly loaded bitmap to a video bubble card through MainActivity, passing on the
 * stored size, corner radius and flag.
 */
package app.ui2

import android.widget.FrameLayout
import android.widget.ImageView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

// Bitmap hợp lệ và activity chưa finishing thì gọi buildVideoBubbleCardApplyVideoCardSize.
class VideoCardBitmapCallback(
    private val activity: MainActivity,
    private val ref: Ref.ObjectRef<*>,
    private val width: Int,
    private val height: Int,
    private val layout: FrameLayout,
    private val imageView: ImageView,
    private val cornerRadius: Int,
    private val flag: Boolean,
) : (android.graphics.Bitmap?) -> Unit {
    override fun invoke(bitmap: android.graphics.Bitmap?) {
        // A finishing activity or a null or recycled bitmap ends the call silently and leaves the
        // card unchanged.
        if (activity.isFinishing || bitmap == null || bitmap.isRecycled) return
        MainActivity.buildVideoBubbleCardApplyVideoCardSize(
            ref, width, height, activity, layout, imageView, cornerRadius, flag, bitmap
        )
    }
}
