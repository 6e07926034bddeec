/*
 * Runnable with two roles chosen by mode. Mode 0 pings the server, syncs the account, then posts a
 * copy of itself in mode 1 to the UI thread. Mode 1 refreshes the plan cards with the shared tier
 * refs and views, unless the activity is finishing or destroyed.
 */
package app.ui2

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class PlanRefreshTask(
    private val activity: Activity,
    private val selectedTier: Ref.ObjectRef<String>,
    private val statusView: TextView,
    private val idleStroke: Int,
    private val mutedColor: Int,
    private val isDark: Boolean,
    private val cards: ArrayList<Any?>,
    private val shownTier: Ref.ObjectRef<Any?>,
    private val detailView: TextView,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // If either call throws, the exception is dropped and no card refresh is posted.
            0 -> try {
                ApiClient.pingServer(activity)
                ApiClient.syncAccount(activity)
                activity.runOnUiThread(PlanRefreshTask(activity, selectedTier, statusView, idleStroke, mutedColor, isDark, cards, shownTier, detailView, 1))
            } catch (e: Throwable) {
            }
            else -> if (!activity.isFinishing && !activity.isDestroyed) {
                PairingDialogs.updatePlanCards(selectedTier, activity, statusView, idleStroke, mutedColor, isDark, cards, shownTier, detailView)
            }
        }
    }
}
