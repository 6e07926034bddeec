/*
 * Handles a tap on a dialog option, with the action chosen by the mode fixed at construction.
 * Modes 0 to 3 and 7 to 8 dismiss the dialog before acting: they open the gallery picker, the
 * pairing dialog, a patch refresh, an update download or one of two screens. Modes 4 to 6 give the
 * dialog to PairingDialogs.saveLanguageAndRecreate with "light", "dark" or "system". Any other
 * mode clears the pairing.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import com.cysarel.MainActivity

class DialogOptionClickListener(
    @JvmField val activity: Activity,
    @JvmField val dialog: Dialog,
    @JvmField val mode: Int
) : View.OnClickListener {

    /**
     * Same as the primary constructor, with dialog and activity given in the other order.
     */
    constructor(dialog: Dialog, activity: Activity, mode: Int) : this(activity, dialog, mode)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                dialog.dismiss()
                try {
                    val intent = Intent("android.intent.action.GET_CONTENT")
                    intent.setType("image/*")
                    intent.addCategory("android.intent.category.OPENABLE")
                    // The picked image comes back to the activity's onActivityResult under request
                    // code 4322. If no app can handle the intent, this call throws and the catch
                    // shows a toast.
                    activity.startActivityForResult(intent, 4322)
                } catch (e: Throwable) {
                    // Fixed text is shown when the exception carries no message.
                    Toast.makeText(activity, e.message ?: "Unable to open gallery", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                dialog.dismiss()
                PairingDialogs.showPairDialog(activity, false)
            }
            2 -> {
                dialog.dismiss()
                LivePatchManager.refreshPatch(activity, true, ToggleHandler(activity, 4))
            }
            3 -> {
                val releaseTag = VoiceStateStore.state.latestApkVersion
                // An empty release tag falls back to "latest".
                val version = if (releaseTag.length == 0) "latest" else releaseTag
                dialog.dismiss()
                UpdateUtils.startUpdateDownload(activity, version)
            }
            4 -> {
                // Haptic feedback is best effort only.
                try {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (e: Throwable) {
                }
                // The dialog is not dismissed here; it is passed on with the chosen value.
                PairingDialogs.saveLanguageAndRecreate(activity, dialog, "light")
            }
            5 -> {
                try {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (e: Throwable) {
                }
                PairingDialogs.saveLanguageAndRecreate(activity, dialog, "dark")
            }
            6 -> {
                try {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (e: Throwable) {
                }
                PairingDialogs.saveLanguageAndRecreate(activity, dialog, "system")
            }
            7 -> {
                dialog.dismiss()
                Labels.PairedPcLabels.openPrimaryScreen(activity)
            }
            8 -> {
                dialog.dismiss()
                Labels.PairedPcLabels.openSecondaryScreen(activity)
            }
            else -> {
                // Every mode other than 0 to 8 lands here. The stored pairing is cleared first,
                // then the API client is reset and voice actions are told that prefs changed. The
                // UI is refreshed only when the activity is a MainActivity.
                PairingStore.clearPairing(activity)
                ApiClient.reset()
                VoiceActions.onPrefsChanged(activity)
                (activity as? MainActivity)?.refreshUi()
                Toast.makeText(
                    activity,
                    Localizer.pick(activity, "Đã xoá cấu hình ghép đôi", "Pairing cleared"),
                    0
                ).show()
                // Unlike the other branches, the dialog closes only after the toast is shown.
                dialog.dismiss()
            }
        }
    }
}
