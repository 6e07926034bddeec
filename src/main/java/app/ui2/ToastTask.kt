package app.ui2

import android.app.Activity
import android.widget.Toast

/** A toast on the UI thread. Kind 1: a newer app version, [value], is available. */
class ToastTask(private val activity: Activity, private val value: String, private val kind: Int) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        val text = if (kind == 1) Localizer.format("Đã có bản Hey Dani v{0} mới!", "Hey Dani v{0} is available!", value) else value
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
    }
}
