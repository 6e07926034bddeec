/*
 * Click handler for two mode options: mode 0 switches to "dani" only while IDE target mode is on,
 * and other modes switch to "ide" only while it is off, so tapping the option already selected
 * does nothing. Each switch gives a key-tap haptic and rebinds the option views.
 */
package app.ui2

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView

class ModeClickListener(
    val activity: Activity,
    val hint: TextView,
    val flag: Boolean,
    val labelView: TextView,
    val statusView: TextView,
    val mode: Int
) : View.OnClickListener {
        override fun onClick(v: View) {
            if (mode == 0) {
                if (PairingStore.isIdeTargetMode(activity)) {
                    VoiceActions.setMode(activity, "dani")
                    // Haptic errors are swallowed so rebinding still runs.
                    try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (e: Throwable) {}
                    PairingDialogs.bindModeOptions(activity, hint, flag, labelView, statusView)
                }
            } else if (!PairingStore.isIdeTargetMode(activity)) {
                VoiceActions.setMode(activity, "ide")
                try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (e: Throwable) {}
                PairingDialogs.bindModeOptions(activity, hint, flag, labelView, statusView)
            }
        }
    }
