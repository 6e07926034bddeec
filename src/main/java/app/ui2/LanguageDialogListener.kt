/*
 * On click, opens a list dialog of Localizer.languages with the stored app language check-marked.
 * The chosen row goes to LanguagePickListener, together with the parent dialog, the five callbacks
 * and languageState.
 */
package app.ui2

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.view.View

/**
 * Opens the language picker; the current language is check-marked.
 */
class LanguageDialogListener(
    val activity: Activity,
    val dialog: Dialog,
    val onNarrateToggle: () -> Unit,
    val onAutoRouteToggle: () -> Unit,
    val onTitleBind: () -> Unit,
    val onCardBind: () -> Unit,
    val onButtonBind: () -> Unit,
    val languageState: SettingsHost
) : View.OnClickListener {

    override fun onClick(v: View) {
        val ctx = activity
        val dlg = dialog
        val cur = PairingStore.getAppLanguage(ctx)
        val opts = Localizer.languages
        // Unmarked rows get five spaces in place of the check mark and its two spaces, so the
        // names line up. Labels keep the order of opts, so a picked index maps straight to a
        // language.
        val labels = opts.map { (if (it.code == cur) "\u2713  " else "     ") + it.nativeName + "  (" + it.englishName + ")" }.toTypedArray()
        AlertDialog.Builder(ctx)
            .setTitle(Localizer.localized(ctx, "Ng\u00f4n ng\u1eef", "Language"))
            .setItems(labels, LanguagePickListener(opts, cur, ctx, dlg, onNarrateToggle, onAutoRouteToggle, onTitleBind, onCardBind, onButtonBind, languageState))
            .show()
    }

}
