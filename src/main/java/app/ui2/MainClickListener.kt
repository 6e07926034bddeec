/*
 * Sends a bubble tap to one of four MainActivity handlers chosen by kind: 0 assistant, 1 user, 2
 * multi-image, and any other value video. Each handler gets the same topic id, ref and clicked
 * view.
 */
package app.ui2

import android.view.View
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

internal class MainClickListener(
    private val activity: MainActivity,
    private val topicId: String,
    private val callback: Ref.ObjectRef<String?>,
    private val kind: Int,
    ) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {

            0 -> MainActivity.onAssistantBubbleTap(activity,  topicId, callback, v)
            1 -> MainActivity.onUserBubbleClick(activity, topicId, callback, v)
            2 -> MainActivity.onMultiImageBubbleClick(activity, topicId, callback, v)
            else -> MainActivity.onVideoBubbleClick(activity, topicId, callback, v)
        }
    }
}
