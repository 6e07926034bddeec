/*
 * Runs as a callback: it trims the key typed into input and shows a localized error if the key is
 * too short. Otherwise it shows a verifying status and starts LicenseActivationTask on a new
 * thread. The task receives every view and shared ref, so the task, not this class, reports the
 * result.
 */
package app.ui2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Validates the entered key's length, shows a verifying status, then runs LicenseActivationTask on a background thread.
 */
class LicenseVerifyAction(
    val input: EditText,
    val activity: Activity,
    val statusView: TextView,
    val verifyRef: Ref.ObjectRef<String>,
    val progressView: TextView,
    val minKeyLength: Int,
    val retryCount: Int,
    val verifying: Boolean,
    val taskList: ArrayList<Any?>,
    val resultRef: Ref.ObjectRef<Any?>,
    val buttonView: TextView
) : () -> Unit {

    override fun invoke() {
        val ctx = activity
        val key = input.text?.toString()?.trim() ?: ""
        // The check uses the fixed length 6, and minKeyLength is only passed on to the task. Null
        // text becomes "" and fails here.
        if (key.length < 6) {
            statusView.text = Localizer.localized(ctx, "Vui l\u00f2ng nh\u1eadp m\u00e3 License Key h\u1ee3p l\u1ec7.", "Please enter a valid License Key.")
            statusView.visibility = View.VISIBLE
            return
        }
        statusView.text = Localizer.localized(ctx, "\u0110ang x\u00e1c th\u1ef1c...", "Verifying...")
        statusView.visibility = View.VISIBLE
        // The thread is started and not joined, so invoke returns at once while the status still
        // shows the verifying text.
        Thread(
            LicenseActivationTask(
                ctx,
                key,
                input,
                verifyRef,
                progressView,
                minKeyLength,
                retryCount,
                verifying,
                taskList,
                resultRef,
                buttonView,
                statusView,
                0
            )
        ).start()
    }
}
