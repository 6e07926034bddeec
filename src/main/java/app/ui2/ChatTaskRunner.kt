/*
 * Runs a deferred task chosen by kind: kind 0 collapses a SessionDrawer and then opens the pairing
 * dialog or the PC-limit notice, and any other kind runs Regex.find on input, starting at index
 * limit.
 */
package app.ui2

import java.util.ArrayList

class ChatTaskRunner(val receiver: Any, val input: Any, val limit: Int, val kind: Int) : () -> Any? {

  override fun invoke() : Any? {
    when (kind) {
        0 -> {
            val drawer = receiver as SessionDrawer
            drawer.setExpanded(false)
            val pairedPCs = input as ArrayList<*>
            val activity = drawer.activity
            // For example, with limit 3 and three paired PCs, the limit notice is shown instead of
            // the pairing dialog.
            if (pairedPCs.size >= limit) {
                PairingDialogs.showPcLimitReached(activity)
                return Unit
            }
            PairingDialogs.showPairDialog(activity, false)
            return Unit
        }
        else -> {
            val regex = receiver as Regex
            val text = input as CharSequence
            return regex.find(text, limit)
        }
    }
  }
}
