/*
 * One click listener serves three dialog actions, chosen by the constructor that built it and
 * stored in mode: submitting trimmed text (0), switching to a paired PC (1), and showing or hiding
 * a password (2). The untyped fields source, target and extra hold each constructor's arguments
 * and are cast back in onClick, so each cast matches only the constructor that set that mode.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class DialogClickListener : View.OnClickListener {
    val mode: Int
    val source: KeyEvent.Callback
    val target: Any
    val extra: Any

    /**
     * passwordVisible is a Ref box, so a state flipped here is also seen by any other code holding
     * the same Ref.
     */
    constructor(passwordVisible: Ref.BooleanRef, editText: EditText, toggle: TextView) {
        mode = 2
        extra = passwordVisible
        source = editText
        target = toggle
    }

    constructor(activity: Activity, pc: CloudPc, modal: Dialog) {
        mode = 1
        source = activity
        target = pc
        extra = modal
    }

    constructor(editText: EditText, modal: Dialog, handler: TextSubmitListener) {
        mode = 0
        source = editText
        extra = modal
        target = handler
    }

    override fun onClick(view: View?) {
        when (mode) {
            0 -> PairingDialogs.submitTrimmedText(source as EditText, extra as Dialog, target as TextSubmitListener)
            1 -> {
                val activity = source as Activity
                val pc = target as CloudPc
                val modal = extra as Dialog
                // When switchToPairedPc returns false nothing happens and the dialog stays open.
                // On success the API client is reset and the UI is refreshed before the toast and
                // dismissal.
                if (PairingStore.switchToPairedPc(activity, pc.pcId)) {
                    ApiClient.reset()
                    VoiceActions.onPrefsChanged(activity).also {
                        (activity as? MainActivity)?.refreshUi()
                    }
                    Toast.makeText(activity, Localizer.format("Đã chuyển sang {0}", "Switched to {0}", pc.name), Toast.LENGTH_SHORT).show()
                    modal.dismiss()
                }
            }
            else -> {
                val passwordVisible = extra as Ref.BooleanRef
                val editText = source as EditText
                val toggle = target as TextView
                passwordVisible.element = !passwordVisible.element
                // selectionEnd is -1 when there is no selection, so it is raised to 0 and later
                // clamped to the text length. Swapping the transformation method can move the
                // cursor, so the old position is restored afterwards.
                val pos = editText.selectionEnd.coerceAtLeast(0)
                editText.transformationMethod = if (passwordVisible.element) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
                editText.setSelection(pos.coerceAtMost(editText.text?.length ?: 0))
                val localeContext = Localizer.appContext
                toggle.text = if (passwordVisible.element) {
                    if (localeContext != null) Localizer.text(localeContext, "Ẩn", "Hide") else "Hide"
                } else {
                    if (localeContext != null) Localizer.text(localeContext, "Hiện", "Show") else "Show"
                }
            }
        }
    }
}
