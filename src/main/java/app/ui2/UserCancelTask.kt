/*
 * Cancels work for one target id and updates the local assistant session to match. Mode picks the
 * cancel scope: 0 and 1 each use one named scope, and any other mode cancels "all".
 */
package app.ui2

import android.content.Context

/** Sends a user cancel for the given target and refreshes the assistant session with the reply. */
class UserCancelTask(val mode: Int, val context: Context, val targetCid: String) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // A null reply skips applying a response. The session is still cleared and
                // listeners notified, so the UI leaves the active state even if the cancel call
                // returned nothing.
                val canceled = ApiClient.cancelRequest(context, "dani", targetCid, "mobile_user_cancel")
                if (canceled != null) AssistantSession.applyResponse(context, canceled)
                AssistantSession.clearActiveSession()
                AssistantSession.notifyStateChanged()
            }
            1 -> {
                val canceled = ApiClient.cancelRequest(context, "ag", targetCid, "mobile_user_cancel")
                if (canceled != null) AssistantSession.applyResponse(context, canceled)
                AssistantSession.clearActiveSession()
                AssistantSession.notifyStateChanged()
            }
            else -> {
                val canceled = ApiClient.cancelRequest(context, "all", targetCid, "mobile_user_cancel")
                if (canceled != null) AssistantSession.applyResponse(context, canceled)
                // Only the "all" cancel turns sync back on, and it does so before the session is
                // cleared and the change is announced.
                AssistantSession.setSyncEnabled(context, true)
                AssistantSession.clearActiveSession()
                AssistantSession.notifyStateChanged()
            }
        }
    }
}
