/*
 * Updates statusView on the calling thread first, then hands the same views and liveMsgRef to
 * LiveMessageTask on a new thread.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.jvm.internal.Ref

/** Shows the syncing label and runs the sync on a background thread. */
class ShowSyncStatusAction(val activity: Activity, val rootLayout: LinearLayout, val statusView: TextView, val liveMsgRef: Ref.ObjectRef<TextView?>, val showStatus: Boolean) : () -> Unit {
  override fun invoke() {
    // Setting text and visibility touches views, so invoke must run on the UI thread.
    statusView.text = Localizer.pick(activity, "Đang đồng bộ...", "Syncing...")
    statusView.visibility = View.VISIBLE

    val liveMsgTask = LiveMessageTask(activity, rootLayout, statusView, liveMsgRef, showStatus)
    Thread(liveMsgTask).start()
  }
}
