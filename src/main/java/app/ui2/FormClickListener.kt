/*
 * Handles the confirm tap of two dialogs; which public constructor builds the listener decides its
 * mode. The Bitmap/CropTarget constructor sets mode 0 for the crop editor, and the EditText
 * constructor sets mode 1 for the feedback form. In both modes the busy BooleanRef guards against
 * repeated taps, the label is dimmed, and the work goes to a background task, either
 * PhotoUploadTask or FeedbackTask. That task receives busy, label and dialog. Inputs are stored as
 * Any and cast back inside each branch.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cysarel.MainActivity
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

/**
 * mode selects the branch in onClick; each public constructor fixes it together with the types it
 * passes as input and secondaryInput.
 */
class FormClickListener private constructor(
    private val mode: Int,
    private val busy: Ref.BooleanRef,
    private val label: TextView,
    private val holder: Ref.ObjectRef<*>,
    private val dialog: Dialog,
    private val input: Any,
    private val host: Activity,
    private val secondaryInput: Any
) : View.OnClickListener {

    constructor(
        busy: Ref.BooleanRef,
        input: EditText,
        host: Activity,
        secondaryInput: EditText,
        label: TextView,
        holder: Ref.ObjectRef<*>,
        dialog: Dialog
    ) : this(1, busy, label, holder, dialog, input, host, secondaryInput)

    constructor(
        busy: Ref.BooleanRef,
        label: TextView,
        holder: Ref.ObjectRef<*>,
        input: Bitmap,
        host: MainActivity,
        secondaryInput: CropTarget,
        dialog: Dialog
    ) : this(0, busy, label, holder, dialog, input, host, secondaryInput)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val bitmap = input as Bitmap
                val activity = host as MainActivity
                val cropTarget = secondaryInput as CropTarget
                // busy is set before the thread starts, so later taps do nothing until busy is
                // cleared again.
                if (!busy.element) {
                    busy.element = true
                    label.alpha = 0.6f
                    try {
                        // Haptic failures are ignored so they cannot stop the encode from
                        // starting.
                        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    } catch (_: Throwable) {}
                    val cropView = holder.element as CropView
                    val rotation = cropView.rotationDegrees
                    // The crop rect and strokes are copied on the main thread, so the worker reads
                    // a snapshot rather than the view's live state.
                    val rectF = android.graphics.RectF(cropView.cropRect)
                    val list = ArrayList(
                        cropView.strokes
                    )
                    // Encode the cropped image off the main thread
                    val thread = Thread(
                        PhotoUploadTask(bitmap, rotation, rectF, list, activity, cropTarget, dialog, busy, label),
                        "Lumo-CropEncode"
                    )
                    // As a daemon, the encode thread does not keep the process alive by itself.
                    thread.isDaemon = true
                    thread.start()
                }
            }
            else -> {
                val feedbackInput = input as EditText
                val contactInput = secondaryInput as EditText
                if (!busy.element) {
                    val trimmed = feedbackInput.text?.toString()?.trim() ?: ""
                    // Input is trimmed before the check: for example, " a " becomes "a" with
                    // length 1, which shows the toast and leaves busy unset.
                    if (trimmed.length < 2) {
                        val ctx = Localizer.appContext
                        android.widget.Toast.makeText(
                            host,
                            if (ctx != null) Localizer.localize(
                                ctx,
                                "Vui lòng nhập nội dung góp ý (ít nhất 2 ký tự)",
                                "Please enter your feedback (at least 2 characters)"
                            ) else "Please enter your feedback (at least 2 characters)",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                        feedbackInput.requestFocus()
                    } else {
                        val contacts = contactInput.text?.toString()?.trim() ?: ""
                        // busy, together with a disabled, dimmed label reading "Sending...", marks
                        // the submit as in progress.
                        busy.element = true
                        label.isEnabled = false
                        label.alpha = 0.65f
                        val ctx = Localizer.appContext
                        label.text = if (ctx != null) Localizer.localize(
                            ctx,
                            "Đang gửi...",
                            "Sending..."
                        ) else "Sending..."
                        val context = host.applicationContext
                        val executor = Executors.newSingleThreadExecutor()
                        try {
                            executor.execute(
                                FeedbackTask(context, contacts, holder, trimmed, host, busy, label, dialog)
                            )
                        } finally {
                            // shutdown lets the single queued task run and then lets the
                            // executor's thread end; the finally block runs it even if execute
                            // throws.
                            executor.shutdown()
                        }
                    }
                }
            }
        }
    }
}
