package app.ui2

import android.app.Activity
import android.content.Context
import android.widget.Toast

/** Shows the size limit dialog while the activity is alive, otherwise falls back to a toast. */
class ToastFallbackRunnable(val activity: Activity?, val usedMb: Long, val limitMb: Long, val used: Boolean, val ctx: Context, val msg: String) : Runnable {
    /**
     * A null, finishing or destroyed activity gets a long toast on the application context instead
     * of the dialog.
     */
    override fun run() {
        if (activity != null && !activity.isFinishing && !activity.isDestroyed) PairingDialogs.showSizeLimitDialog(activity, usedMb, limitMb, used)
        else Toast.makeText(ctx.applicationContext, msg, Toast.LENGTH_LONG).show()
    }
}
