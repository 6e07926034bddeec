/*
 * Click handler for the register form. It reads the email and name and trims them, then either
 * shows a localized validation message or a "creating account" status. Valid input starts
 * RegisterTask on a new thread, which keeps the request off the UI thread.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class RegisterClickAction(
    private val emailField: EditText,
    private val passwordField: EditText,
    private val nameField: EditText,
    private val statusView: TextView,
    private val activity: Activity,
    private val rootLayout: LinearLayout,
    private val liveMsgView: Ref.ObjectRef<TextView?>,
    private val finishOnSuccess: Boolean
) : () -> Unit {
    override fun invoke() {
        val email: String = (emailField.text?.toString() ?: "").trim()
        val password: String = passwordField.text?.toString() ?: ""
        val displayName: String = (nameField.text?.toString() ?: "").trim()
        // The password is not trimmed; an empty email or a password under 6 characters stops here
        // without a request.
        if (email.length == 0 || password.length < 6) {
            statusView.text = Localizer.localize(activity, "Nhập email và mật khẩu tối thiểu 6 ký tự.", "Enter email and a password of at least 6 characters.")
            statusView.visibility = View.VISIBLE
        } else {
            statusView.text = Localizer.localize(activity, "Đang tạo tài khoản...", "Creating account...")
            statusView.visibility = View.VISIBLE
            Thread(RegisterTask(activity, email, password, displayName, statusView, rootLayout, liveMsgView, finishOnSuccess)).start()
        }
    }
}
