/*
 * Forwards a long click to a static handler chosen by mode. The stored flag, activity, holder and
 * value are passed along with the clicked view, and the handler's result is returned as the
 * consumed flag. The AssistActivity constructor fixes mode 3, which routes to
 * AssistActivity.onCardLongClick with an ImageView. The MainActivity constructor takes its mode
 * from the caller, and modes 0 to 2 route to MainActivity.onUserBubbleLongClick with a
 * DaniMessage.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.ImageView
import com.cysarel.AssistActivity
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class LongClickHandler private constructor(
    private val mode: Int,
    private val flag: Boolean,
    private val activity: Activity,
    private val holder: Ref.ObjectRef<*>,
    private val value: Any
) : View.OnLongClickListener {

    constructor(
        activity: AssistActivity,
        value: ImageView,
        flag: Boolean,
        holder: Ref.ObjectRef<*>
    ) : this(3, flag, activity, holder, value)

    constructor(
        flag: Boolean,
        activity: MainActivity,
        holder: Ref.ObjectRef<*>,
        value: DaniMessage,
        mode: Int
    ) : this(mode, flag, activity, holder, value)

    /**
     * activity and value are stored untyped and are cast back inside each branch to the types that
     * branch's handler expects.
     */
    override fun onLongClick(view: View): Boolean {
        return when (mode) {
            0 -> MainActivity.onUserBubbleLongClick(
                flag,
                activity as MainActivity,
                holder,
                value as DaniMessage,
                view
            )
            1 -> MainActivity.onUserBubbleLongClick(
                flag,
                activity as MainActivity,
                holder,
                value as DaniMessage,
                view
            )
            2 -> MainActivity.onUserBubbleLongClick(
                flag,
                activity as MainActivity,
                holder,
                value as DaniMessage,
                view
            )
            else -> {
                AssistActivity.onCardLongClick(
                    activity as AssistActivity,
                    value as ImageView,
                    flag,
                    holder,
                    view
                )
            }
        }
    }
}
