/*
 * Handles taps that close a dialog: some modes dismiss it directly, and the higher modes pass the
 * dialog and the tapped view to MainActivity. The mode is fixed per instance, so a single class
 * covers many buttons.
 */
package app.ui2

import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import com.cysarel.MainActivity

class DialogClickListener3(val dialog: Dialog, val mode: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                // Haptic feedback is best effort. Any exception it throws is swallowed so that the
                // dismiss below still runs.
                try {
                    view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {
                }
                dialog.dismiss()
            }
            1 -> {
                try {
                    view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {
                }
                dialog.dismiss()
            }
            // Modes 2 to 5 close the dialog without feedback.
            2 -> dialog.dismiss()
            3 -> dialog.dismiss()
            4 -> dialog.dismiss()
            5 -> dialog.dismiss()
            // From mode 6 up, both the dialog and the tapped view go to MainActivity. Mode 10 and
            // unknown modes close the image viewer too.
            6 -> MainActivity.onFullScreenVideoClosed(dialog, view)
            7 -> MainActivity.onDialogActionClick(dialog, view)
            8 -> MainActivity.onEditMessageDialogAction(dialog, view)
            9 -> MainActivity.onFullScreenImageClosed(dialog, view)
            10 -> MainActivity.onFullScreenImageClosed(dialog, view)
            else -> MainActivity.onFullScreenImageClosed(dialog, view)
        }
    }
}
