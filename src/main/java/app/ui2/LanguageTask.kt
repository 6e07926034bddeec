package app.ui2

import android.content.Context

/**
 * After the app language changed (LanguagePickListener, [mode] 0): the voice service and its
 * notification take the new language, and the computer is told, off the main thread.
 */
class LanguageTask(private val mode: Int, private val context: Context, private val lang: String) : Runnable {
    override fun run() {
        VoiceActions.onPrefsChanged(context)
        AssistantSession.executeSetting(context) {
            ActionRunnable(0, context, lang).invoke()
        }
    }
}
