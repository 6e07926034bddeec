package app.ui2

import android.app.Dialog
import android.widget.TextView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Download progress shown in a media viewer, on the UI thread. [connection] holds the download
 * while it runs; once it is cleared (done, or cut when the viewer closed) a late update is
 * dropped. Kind 2 is the video viewer.
 */
class DialogUpdateRunnable(
    private val connection: Ref.ObjectRef<*>,
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val label: TextView,
    private val percent: Int,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (activity.isFinishing || !dialog.isShowing || connection.element == null) return
        label.text = if (kind == 2) Localizer.format("Đang tải video… {0}%", "Loading video… {0}%", percent)
        else Localizer.format("Đang tải… {0}%", "Loading… {0}%", percent)
    }
}
