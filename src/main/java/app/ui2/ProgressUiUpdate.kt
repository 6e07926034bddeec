package app.ui2

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.cysarel.MainActivity

/** A file bubble's download progress, posted to the UI thread: the bar and "Downloading… N%". */
class ProgressUiUpdate(
    private val activity: MainActivity,
    private val bar: ProgressBar,
    private val percent: Int,
    private val label: TextView,
) : Runnable {
    override fun run() {
        if (activity.isFinishing) return
        bar.visibility = View.VISIBLE
        bar.isIndeterminate = false
        bar.progress = percent
        label.text = Localizer.format("Đang tải xuống… {0}%", "Downloading… {0}%", percent)
    }
}
