/*
 * Either opens url in an external viewer or hands it to UpdateUtils.startUpdateDownload, depending
 * on mode. Both paths return early when the activity is finishing, and the viewer path also
 * returns early when it is destroyed.
 */
package app.ui2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Mode 0 opens the update URL in a browser; any other mode starts the update download. */
class OpenUrlTask(
    val activity: Activity,
    val url: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                if (activity.isFinishing || activity.isDestroyed) return
                try {
                    // NEW_TASK starts the viewer in its own task. If the start throws, for example
                    // when no app handles the URI, a short localized toast appears instead, in
                    // English when Localizer has no context.
                    activity.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Throwable) {
                    val appContext = Localizer.appContext
                    Toast.makeText(
                        activity,
                        if (appContext != null) {
                            Localizer.localize(appContext, "Không mở được trình duyệt để tải bản cập nhật", "Cannot open browser to download update")
                        } else {
                            "Cannot open browser to download update"
                        },
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            else -> {
                if (activity.isFinishing) return
                UpdateUtils.startUpdateDownload(activity, url)
            }
        }
    }
}
