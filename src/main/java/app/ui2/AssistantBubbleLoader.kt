package app.ui2

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

/** Khi bitmap của assistant bubble tải xong: bind ảnh nếu hợp lệ, ngược lại ẩn khung; bỏ qua nếu activity đang finishing. */
class AssistantBubbleLoader(
    private val activity: MainActivity,
    private val layout: FrameLayout,
    private val bytesRef: Ref.ObjectRef<*>,
    private val sessionId: Int,
    private val bubbleIndex: Int,
    private val imageView: ImageView,
) : (android.graphics.Bitmap?) -> Unit {
    override fun invoke(bitmap: android.graphics.Bitmap?) {
            // A finishing activity leaves the view untouched, including the frame's visibility.
            if (activity.isFinishing) return
            // A failed or recycled bitmap hides the whole frame and does not bind an empty image.
            if (bitmap == null || bitmap.isRecycled) {
                layout.visibility = View.GONE
                return
            }
            MainActivity.buildAssistantBubbleBindSingleBmp(
                bytesRef, sessionId, bubbleIndex, activity, layout, imageView, bitmap
            )
        }
}
