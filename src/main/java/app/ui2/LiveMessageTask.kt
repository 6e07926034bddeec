/*
 * Runs one of two background jobs and reports the result on the UI thread. The CloudPc constructor
 * (mode 0) asks the server to remove that PC. The TextView constructor (mode 1) syncs the account.
 * Each then posts a runnable that receives the result together with the same root, liveMsgViewRef
 * and quiet values.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class LiveMessageTask : Runnable {
    @JvmField val mode: Int

    @JvmField val activity: Activity

    /**
     * Holds a CloudPc in mode 0 and a TextView in mode 1.
     */
    @JvmField val subject: Any

    @JvmField val root: LinearLayout

    @JvmField val liveMsgViewRef: Ref.ObjectRef<TextView?>

    @JvmField val quiet: Boolean

    constructor(
        activity: Activity,
        root: LinearLayout,
        tvMsg: TextView,
        liveMsgViewRef: Ref.ObjectRef<TextView?>,
        quiet: Boolean
    ) {
        this.mode = 1
        this.activity = activity
        this.subject = tvMsg
        this.root = root
        this.liveMsgViewRef = liveMsgViewRef
        this.quiet = quiet
    }

    constructor(
        activity: Activity,
        root: LinearLayout,
        entry: CloudPc,
        liveMsgViewRef: Ref.ObjectRef<TextView?>,
        quiet: Boolean
    ) {
        this.mode = 0
        this.activity = activity
        this.subject = entry
        this.liveMsgViewRef = liveMsgViewRef
        this.root = root
        this.quiet = quiet
    }

    override fun run() {
        when (mode) {
            0 -> {
                val entry = subject as CloudPc
                val appContext = activity.applicationContext
                val pcId = entry.pcId
                // The result is read with optBoolean and optInt only, so missing fields become
                // false and 0.
                val result = ApiClient.removePc(appContext, pcId)
                val ok = result.optBoolean("ok", false)
                val httpCode = result.optInt("http_code", 0)
                // Forget the PC locally when the server no longer knows it or cannot be reached.
                if (!ok && (httpCode == 404 || result.optBoolean("network_error", false))) {
                    PairingStore.removePairedPc(appContext, pcId)
                }
                // The runnable gets the raw result as well as the ok flag and code taken from it.
                activity.runOnUiThread(
                    RemoveComputerRunnable(activity, ok, httpCode, result, liveMsgViewRef, root, quiet)
                )
            }
            else -> {
                val tvMsg = subject as TextView
                val account = ApiClient.syncAccount(activity)
                // The synced account goes to AuthResultRunnable along with the message view, so it
                // can update it.
                activity.runOnUiThread(AuthResultRunnable(activity, account, tvMsg, root, liveMsgViewRef, quiet, 2))
            }
        }
    }
}
