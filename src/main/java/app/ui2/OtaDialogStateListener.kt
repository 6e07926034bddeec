/*
 * Receives UI snapshots from any thread. It hands each one, with the dialog's toggles, update card
 * and button views, to an UpdateBannerRunnable run on the activity's UI thread.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Hands each new snapshot to the dialog's views on the UI thread.
 */
class OtaDialogStateListener(
    val activity: Activity,
    val dialog: Dialog,
    val toggleNarrateTasks: ToggleSwitchView,
    val toggleAutoRoute: ToggleSwitchView,
    val tvOtaCardTitle: TextView,
    val otaUpdateCard: LinearLayout,
    val tvUpdateBtn: TextView,
    val updateFlag: Boolean,
    val ivUpdateIcon: ImageView,
    val btnUpdate: LinearLayout
) : StateListener {

    override fun onState(s: DaniUiSnapshot) {
        // runOnUiThread runs the runnable at once when already on the UI thread and queues it
        // otherwise, so the views are only touched on that thread.
        activity.runOnUiThread(UpdateBannerRunnable(dialog, activity, toggleNarrateTasks, s, toggleAutoRoute, tvOtaCardTitle, otaUpdateCard, tvUpdateBtn, updateFlag, ivUpdateIcon, btnUpdate))
    }
}
