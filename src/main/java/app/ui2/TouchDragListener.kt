/*
 * Forwards drag touches to MainActivity together with the state captured when the listener was
 * made. The Ref arguments are shared mutable boxes. Values the handler writes into them, such as
 * drag or expand progress and animation flags, are seen by any other code holding the same Ref.
 * This keeps state across calls without fields here.
 */
package app.ui2

import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.cysarel.MainActivity

/** Hands every touch on the drawer, together with its captured state, to MainActivity. */
class TouchDragListener(
    val expandState: kotlin.jvm.internal.Ref.FloatRef,
    val collapseState: kotlin.jvm.internal.Ref.FloatRef,
    val expandAnim: kotlin.jvm.internal.Ref.BooleanRef,
    val collapseAnim: kotlin.jvm.internal.Ref.BooleanRef,
    val liveMsgHolder: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val dragState: kotlin.jvm.internal.Ref.FloatRef,
    val rootLayout: LinearLayout,
    val thumbView: ImageView,
    val touchSlop: Float,
    val menuHolder: DaniMessage,
    val contentLayout: LinearLayout,
    val overlayLayout: FrameLayout,
    val startX: Float,
    val startY: Float,
    val activity: MainActivity,
    val dialogBackground: GradientDrawable,
    val sizeWidth: Int,
    val sizeHeight: Int,
    val titleHolder: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val targetCid: String,
    val enabled: Boolean,
) : View.OnTouchListener {
    /**
     * The handler's return value goes straight back to the view. True consumes the event, so the
     * view receives no further handling for it.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean = MainActivity.handleTouchDrag(
        expandState, collapseState, expandAnim, collapseAnim, liveMsgHolder,
        dragState, rootLayout, thumbView, touchSlop, menuHolder, contentLayout,
        overlayLayout, startX, startY, activity, dialogBackground, sizeWidth,
        sizeHeight, titleHolder, targetCid, enabled, view, event,
    )

}
