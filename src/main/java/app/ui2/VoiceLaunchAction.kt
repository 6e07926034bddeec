/*
 * Zero-argument action for a voice overlay, chosen by kind. Kind 0 hands off to AssistActivity's
 * prompt, carrying over any saved screenshot and the temporary session flag, and then hides the
 * sheet. Any other value starts listening when microphone permission is held, and otherwise opens
 * the assist activity.
 */
package app.ui2

import android.content.Intent
import com.cysarel.AssistActivity

internal class VoiceLaunchAction(private val sheet: VoiceOverlaySession, private val host: ComposerBarView, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (this.kind) {
            0 -> {
                sheet.suppressStop = true
                val savedScreenshot = AssistantSession.takeSavedBytes()
                val state = VoiceStateStore.state
                // The session counts as active when it is awake, listening or speaking; only then
                // is the temporary session flag set before the launch.
                val wasActive = state.isAwake || state.state == "listening" || state.isSpeaking
                if (wasActive) {
                    AssistantSession.setTempSessionActive(host.context, true)
                }
                if (savedScreenshot != null) {
                    AssistantSession.setPendingScreenshot(savedScreenshot)
                }
                try {
                    // A failed launch is swallowed, and the sheet is still hidden afterwards.
                    Intent(host.context, AssistActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_prompt", true).also { intent -> host.context.startActivity(intent) }
                } catch (t: Throwable) {
                }
                sheet.hide()
            }
            else -> {
                // 0 is PackageManager.PERMISSION_GRANTED.
                if (sheet.context.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    VoiceActions.wakeOrStart(host.context)
                } else {
                    sheet.launchAssistActivity()
                }
            }
        }
        // Unit is returned for every kind.
        return Unit
    }
}
