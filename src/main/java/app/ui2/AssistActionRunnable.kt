/*
 * Runs one of several assistant-screen actions, chosen by an integer kind, so a single Function0
 * class can serve as every callback AssistActivity hands out. Kind 0 runs when the options sheet
 * closes. Kind 1 opens that sheet and passes new kind-0 and AssistCallback instances as its
 * callbacks. Kinds 2 to 5 open the prompt dialog, start voice or request the mic, animate
 * dismissal, or finish instantly. Any other value opens MainActivity and then finishes. The
 * branches share state held by the activity, such as isSheetOrDialogOpen, mainHandler and
 * autoFoldRunnable.
 */
package app.ui2

import android.content.Intent
import com.cysarel.AssistActivity
import com.cysarel.MainActivity
import app.ui2.PairingDialogs

class AssistActionRunnable(
    private val activity: AssistActivity,
    private val kind: Int
) : Function0<Unit> {
    
    override fun invoke() {
        when (kind) {
            0 -> {
                activity.isSheetOrDialogOpen = false
                activity.syncAssistTargetModeUi()
                // Restarts the show timer from uptimeMillis, which counts from boot and is
                // unaffected by wall-clock changes.
                activity.showStartUptimeMs = android.os.SystemClock.uptimeMillis()
                val state = VoiceStateStore.state
                // Fold the assistant again once the sheet closes and nothing is in progress
                if (activity.sawActiveTurn && !state.isAwake && !state.isSpeaking && state.state == "idle") {
                    activity.mainHandler.postDelayed(activity.autoFoldRunnable, 650L)
                }
                return
            }
            1 -> {
                // Any pending auto-fold is cancelled before the sheet opens, so the assistant
                // cannot fold underneath it; closing the sheet through kind 0 may post the fold
                // again.
                activity.mainHandler.removeCallbacks(activity.autoFoldRunnable)
                activity.isSheetOrDialogOpen = true
                PairingDialogs.showOptionsSheet(
                    activity,
                    null,
                    null,
                    null,
                    null,
                    AssistActionRunnable(activity, 0),
                    AssistCallback(activity, 0)
                )
                return
            }
            2 -> {
                activity.openPromptDialogWithOptionalStagedImage()
                return
            }
            3 -> {
                // Without RECORD_AUDIO this call only makes the permission request with code 3001
                // and does not start voice.
                if (!activity.hasMicPerm()) {
                    activity.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 3001)
                } else {
                    AssistantSession.prepareForeground(activity)
                    VoiceActions.wakeOrStart(activity)
                }
                return
            }
            4 -> {
                activity.dismissWithAnimation(true)
                return
            }
            5 -> {
                activity.finish()
                // On API 34 and above, overrideActivityTransition replaces the deprecated
                // overridePendingTransition; zero animation resources make the close instant.
                if (android.os.Build.VERSION.SDK_INT >= 34) {
                    activity.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
                } else {
                    activity.overridePendingTransition(0, 0)
                }
                return
            }
            else -> {
                // A failure to start MainActivity is swallowed so the activity still finishes
                // below.
                try {
                    val open = Intent(activity, MainActivity::class.java).apply {
                        // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity and
                        // drops activities above it instead of stacking a new copy.
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    activity.startActivity(open)
                } catch (_: Throwable) {}
                activity.finish()
                if (android.os.Build.VERSION.SDK_INT >= 34) {
                    activity.overrideActivityTransition(android.app.Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0)
                } else {
                    activity.overridePendingTransition(0, 0)
                }
                return
            }
        }
    }
}
