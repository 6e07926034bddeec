/*
 * Click callback for a user message bubble that passes its captured values and the tapped view to
 * MainActivity's edit trigger. It always reports the event as consumed.
 */
package app.ui2

import android.view.View
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class BubbleEditClickFunction(
    val isEdit: Boolean,
    val activity: MainActivity,
    val ref: Ref.ObjectRef<Any?>,
    val message: DaniMessage,
    val kind: Int
) : Function1<View, Boolean> {
    override fun invoke(button: View): Boolean {
        MainActivity.`buildUserBubble$triggerEditWithHaptic`(isEdit, activity, ref, message, button)
        return true
    }
}
