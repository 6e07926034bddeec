/*
 * Handles a pick in a language list dialog. A new code is saved and pushed to the session and
 * voice state, then confirmed with a toast. The UI is then refreshed, and the options sheet is
 * reopened with the same five actions and host.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.SystemClock
import android.widget.Toast
import com.cysarel.MainActivity

class LanguagePickListener(val languages: List<LangSpec>, val currentCode: String, val activity: Activity, val dialog: Dialog, val firstAction: () -> Any?, val secondAction: () -> Any?, val thirdAction: () -> Any?, val fourthAction: () -> Any?, val fifthAction: () -> Any?, val settingsHost: SettingsHost): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        di.dismiss()
        // which indexes languages directly, so the dialog's items must be listed in the same order
        // as languages.
        val code = languages[which].code
        // Picking the current code only dismisses the dialog, with no toast and no reopened sheet.
        if (code != currentCode) {
            val app = activity.applicationContext.applicationContext
            val lang = code.trim().lowercase()
            // A code that is blank after trimming skips all saving, but still gets the toast and
            // the reopened sheet.
            if (lang.isNotEmpty()) {
                PairingStore.setAppLanguage(app, lang)
                AssistantSession.languageChangedAt = SystemClock.elapsedRealtime()
                AssistantSession.language = lang
                VoiceStateStore.updateState(StateReducer2(lang, 11))
                AssistantSession.withService(app, LanguageTask(0, app, lang))
            }
            val normalized = Localizer.mapLang(code)
            // The toast falls back to "English" when the normalized code has no entry in
            // Localizer.languages.
            Toast.makeText(activity, "✓ " + (Localizer.languages.firstOrNull { it.code == normalized }?.nativeName ?: "English"), Toast.LENGTH_SHORT).show()
            // runCatching swallows any failure during the refresh, so the dismiss and the reopen
            // still run.
            runCatching { (activity as? MainActivity)?.refreshLocalizedUi() }
            dialog.dismiss()
            PairingDialogs.showOptionsSheet(activity, firstAction, secondAction, thirdAction, fourthAction, fifthAction, settingsHost)
        }
    }
}
