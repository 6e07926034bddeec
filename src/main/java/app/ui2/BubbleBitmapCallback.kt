/*
 * Handles the result of a photo load for a user bubble, and does nothing once the activity is
 * finishing. A usable bitmap hides the placeholder and lays out the photo card through
 * MainActivity. Otherwise the photo frame is hidden and the placeholder is shown.
 */
package app.ui2

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class BubbleBitmapCallback(
    val activity: MainActivity,
    val placeholder: Ref.ObjectRef<LinearLayout?>,
    val frame: FrameLayout,
    val card: Ref.ObjectRef<*>,
    val bubbleMaxW: Int,
    val photoDp: Int,
    val photoView: ImageView,
    val hasCaption: Boolean,
) : (Bitmap?) -> Unit {
    override fun invoke(result: Bitmap?) {
        val bmp = result
        if (!activity.isFinishing) {
            // A recycled bitmap is treated like a failed load, so the placeholder returns instead
            // of an unusable image.
            if (bmp != null && !bmp.isRecycled) {
                placeholder.element?.visibility = View.GONE
                MainActivity.`buildUserBubble$applyPhotoCardLayout`(
                    card, bubbleMaxW, photoDp,
                    activity, frame, photoView,
                    hasCaption, bmp,
                )
            } else {
                frame.visibility = View.GONE
                placeholder.element?.visibility = View.VISIBLE
            }
        }
    }
}
