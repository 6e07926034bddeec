package app.ui2

import android.app.Activity
import android.widget.TextView
import kotlin.jvm.internal.Ref
import java.util.ArrayList

class AssistTask(
    private val activity: Activity,
    private val model: Ref.ObjectRef<String>,
    private val statusView: TextView,
    private val index: Int,
    private val count: Int,
    private val enabled: Boolean,
    private val entries: ArrayList<Any?>,
    private val secondModel: Ref.ObjectRef<Any?>,
    private val resultView: TextView,
    private val mode: Int,
) : Runnable {
    /**
     * Mode 0 makes both network calls on the calling thread and then posts mode 1 to the UI
     * thread. Any failure is swallowed, so the UI is then never updated.
     */
    override fun run() {
        when (mode) {
            0 -> try {
                ApiClient.pingServer(activity)
                ApiClient.syncAccount(activity)
                activity.runOnUiThread(AssistTask(activity, model, statusView, index, count, enabled, entries, secondModel, resultView, 1))
            } catch (e: Throwable) {
            }
            else -> if (!activity.isFinishing && !activity.isDestroyed) {
                PairingDialogs.updatePlanCards(model, activity, statusView, index, count, enabled, entries, secondModel, resultView)
            }
        }
    }
}
