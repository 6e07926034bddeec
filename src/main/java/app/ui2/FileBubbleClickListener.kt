package app.ui2

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.cysarel.MainActivity

class FileBubbleClickListener(
    val ref: kotlin.jvm.internal.Ref.BooleanRef,
    val tool: ContextAction,
    val activity: MainActivity,
    val text: String,
    val bar: ProgressBar,
    val label: TextView,
    val extra: String,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Both modes go to handleFileBubbleClick (the file row and its icon), with the clicked
        // view last.
        when (mode) {
            0 -> MainActivity.handleFileBubbleClick(ref, tool, activity, text, bar, label, extra, view)
            else -> MainActivity.handleFileBubbleClick(ref, tool, activity, text, bar, label, extra, view)
        }
    }
}
