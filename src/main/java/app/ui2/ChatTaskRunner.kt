package app.ui2

import java.util.ArrayList

class ChatTaskRunner(val receiver: Any, val input: Any, val limit: Int, val kind: Int) : () -> Any? {

  override fun invoke() : Any? {
    when (kind) {
        0 -> {
            val chatController = receiver as SessionDrawer
            chatController.setExpanded(false)
            val pairedPCs = input as ArrayList<*>
            val activity = chatController.activity
            // With limit 3 and three paired PCs, the limit screen opens instead of the add-PC
            // screen.
            if (pairedPCs.size >= limit) {
                PairingDialogs.showPcLimitReached(activity)
                return Unit
            }
            PairingDialogs.showPairDialog(activity, false)
            return Unit
        }
        else -> {
            // Searches from index limit and returns null when nothing matches.
            val out = receiver as Regex
            val ws = input as CharSequence
            return out.find(ws, limit)
        }
    }
  }
}
