package app.ui2

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Mode 0 opens the update URL in a browser; any other mode starts the update download. */
class OpenUrlTask(
    val task: Activity,
    val url: String,
    val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val ctx = task
                val u = url
                // Nothing is launched from an activity that is finishing or destroyed.
                if (ctx.isFinishing || ctx.isDestroyed) return
                // Any failure to open the URL, such as no app handling ACTION_VIEW, ends in a
                // toast instead of a crash.
                try {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Throwable) {
                    val appContext = Localizer.appContext
                    Toast.makeText(
                        ctx,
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
                val u = url
                val ctx = task
                if (ctx.isFinishing) return
                UpdateUtils.startUpdateDownload(ctx, u)
            }
        }
    }
}
