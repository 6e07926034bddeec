/*
 * Routes a click to one of the bubble handlers on MainActivity, picked by the fixed mode given at
 * construction. The activity, menu holder and button are passed on unchanged with the clicked
 * view, and the listener keeps no state of its own.
 */
package app.ui2

import android.view.View
import com.cysarel.MainActivity

class ActionClickListener2(val activity: MainActivity, val menuHolder: kotlin.jvm.internal.Ref.ObjectRef<*>, val menuButton: DaniMessage, val mode: Int) : View.OnClickListener {
    /**
     * Takes its arguments in a different order and fixes mode at 0, so it always gives the
     * assistant bubble click.
     */
    constructor(menuHolder: kotlin.jvm.internal.Ref.ObjectRef<*>, menuButton: DaniMessage, activity: MainActivity) : this(activity, menuHolder, menuButton, 0)

    override fun onClick(view: View?) {
        // Modes 0 and 1 are for the assistant bubble and 2 to 5 for the user bubble; any other
        // value falls through to the general user bubble action.
        when (mode) {
            0 -> MainActivity.onAssistantBubbleClick(activity, menuHolder, menuButton, view)
            1 -> MainActivity.onAssistantBubbleLongClick(activity, menuHolder, menuButton, view)
            2 -> MainActivity.onUserBubbleTapped(activity, menuHolder, menuButton, view)
            3 -> MainActivity.onUserBubbleRetry(activity, menuHolder, menuButton, view)
            4 -> MainActivity.onUserBubbleDelete(activity, menuHolder, menuButton, view)
            5 -> MainActivity.onUserBubbleCopy(activity, menuHolder, menuButton, view)
            else -> MainActivity.onUserBubbleAction(activity, menuHolder, menuButton, view)
        }
    }
}
