/*
 * Long-click listener that passes the clicked view, with its captured reply text, icon, user flag
 * and state reference, to AssistActivity.onReplyLongClick and returns that result.
 */
package app.ui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cysarel.AssistActivity
import kotlin.jvm.internal.Ref

class AssistLongClickListener(
    private val tv: TextView,
    private val activity: AssistActivity,
    private val iconView: ImageView?,
    private val isUser: Boolean,
    private val stateRef: Ref.ObjectRef<Any?>
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean =
        AssistActivity.onReplyLongClick(tv, activity, iconView, isUser, stateRef, v)
}
