/*
 * Acts on a link chosen from a dialog: mode 0 opens it in an external viewer, and any other mode
 * hands it to the owner's copy action.
 */
package app.ui2

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

class LinkClickListener(val owner: SelectableTextView, val url: String, val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (mode != 0) {
            owner.copyLink(url)
            return
        }
        try {
            val target = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
            // FLAG_ACTIVITY_NEW_TASK allows the start even when the owner's context is not an
            // activity.
            owner.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (_: Throwable) {
            // When no app can take the intent, or the start fails, a short toast is shown. It is
            // localized when Localizer has an app context and falls back to English otherwise.
            val appContext = Localizer.appContext
            val message = if (appContext != null) Localizer.localize(appContext, "Không mở được liên kết", "Unable to open link") else "Unable to open link"
            Toast.makeText(owner.context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
