/*
 * Posted work for SessionDrawer. Modes 0 and 1 hide a panel and reset its horizontal offset, but
 * only if the collapsed state still matches when the work runs. Any other mode refreshes the title
 * label.
 */
package app.ui2

import android.view.View

class ViewUpdater(
    private val host: SessionDrawer,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> if (!host.isCollapsed) {
                host.hiddenView.visibility = View.GONE
                host.hiddenView.translationX = 0f
            }
            1 -> if (host.isCollapsed) {
                val view = host.shownView
                view.visibility = View.GONE
                view.translationX = 0f
            }
            else -> if (!host.activity.isFinishing) {
                host.titleView.text = PairingStore.getBrainSourceLabel(host.activity)
            }
        }
    }
}
