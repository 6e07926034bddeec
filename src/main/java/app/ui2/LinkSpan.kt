/*
 * Underlines a link inside a SelectableTextView and colors it by the owner's theme; a tap opens a
 * dialog that shows the URL with open, copy and cancel buttons. Open and copy both go to a
 * LinkClickListener, which is told the action by its last argument, 0 or 1.
 */
package app.ui2

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

internal class LinkSpan(
    private val owner: SelectableTextView,
    val url: String,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        try {
            // The dialog theme id is picked by owner.darkTheme.
            val theme = if (owner.darkTheme) 4 else 5
            AlertDialog.Builder(owner.context, theme)
                .setTitle(Localizer.appContext.let { if (it != null) Localizer.localize(it, "Liên kết", "Link") else "Link" })
                .setMessage(url)
                .setPositiveButton(Localizer.appContext.let { if (it != null) Localizer.localize(it, "Mở liên kết", "Open link") else "Open link" }, LinkClickListener(owner, url, 0))
                .setNeutralButton(Localizer.appContext.let { if (it != null) Localizer.localize(it, "Sao chép", "Copy") else "Copy" }, LinkClickListener(owner, url, 1))
                .setNegativeButton(Localizer.appContext.let { if (it != null) Localizer.localize(it, "Hủy", "Cancel") else "Cancel" }, null)
                .show()
        } catch (_: Throwable) {}
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = true
        val isDark = owner.darkTheme
        // The dark-theme flag is read each time the span is drawn, so the color follows later
        // theme changes.
        ds.color = if (isDark) 0xFF7DD3FC.toInt() else 0xFF1D4ED8.toInt()
    }
}
