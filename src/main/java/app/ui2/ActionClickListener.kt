/*
 * Handles a click in one of three ways, fixed by which public constructor built the listener. Each
 * constructor packs its views and values into four untyped slots plus a mode number, and onClick
 * casts them back. Mode 0 flips an agreement flag and restyles its checkbox. Mode 1 shows a
 * removal label and starts a LiveMessageTask on a new thread. Mode 2 starts a DeviceListTask on a
 * new thread.
 */
package app.ui2

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui2.PairingDialogs.applyToggleStyle
import kotlin.jvm.internal.Ref

/**
 * Each mode puts its values into the slots in a different order, so every cast in onClick must
 * match the order its constructor passes them; a mismatch throws ClassCastException at click time.
 */
class ActionClickListener private constructor(
    val mode: Int,
    val activity: Activity,
    val isDark: Boolean,
    val firstArg: Any?,
    val secondArg: Any?,
    val thirdArg: Any?,
    val fourthArg: Any?
) : View.OnClickListener {

    /**
     * Mode 0 stores the flag, frame, icon and button in slots one to four.
     */
    constructor(
        activity: Activity,
        checkBoxFrame: FrameLayout,
        checkIcon: ImageView,
        btnAgree: TextView,
        agreedChecked: Ref.BooleanRef,
        isDark: Boolean
    ) : this(0, activity, isDark, agreedChecked, checkBoxFrame, checkIcon, btnAgree)

    /**
     * Mode 1 stores the label in the last slot, not the first.
     */
    constructor(
        label: TextView,
        activity: Activity,
        entry: CloudPc,
        liveMsgView: Ref.ObjectRef<*>,
        root: LinearLayout,
        isDark: Boolean
    ) : this(1, activity, isDark, entry, liveMsgView, root, label)

    /**
     * Mode 2 stores devName in the fourth slot, and onClick casts it back to String when building
     * the task.
     */
    constructor(
        activity: Activity,
        devicesListContainer: LinearLayout,
        id: String,
        devId: String,
        devName: String,
        isDark: Boolean
    ) : this(2, activity, isDark, id, devicesListContainer, devId, devName)

    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val c = activity
                val agreedChecked = firstArg as Ref.BooleanRef
                val checkBoxFrame = secondArg as FrameLayout
                val checkIcon = thirdArg as ImageView
                val btnAgree = fourthArg as TextView
                try {
                    // A failing haptic call is swallowed, so the toggle below still happens.
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (ignored: Throwable) { }
                // The flag lives in a Ref passed in by the caller, so the flip is seen by anything
                // else holding that Ref.
                agreedChecked.element = !agreedChecked.element
                applyToggleStyle(c, checkBoxFrame, checkIcon, btnAgree, agreedChecked, isDark)
            }
            1 -> {
                val label = fourthArg as TextView
                val c = activity
                val current = firstArg as CloudPc
                val liveMsgView = secondArg as Ref.ObjectRef<TextView?>
                val root = thirdArg as LinearLayout
                label.text = Localizer.localize(c, "Đang gỡ máy tính...", "Removing computer...")
                label.visibility = View.VISIBLE
                // The label is already set when the thread starts, so it shows while the task
                // runs.
                Thread(
                    LiveMessageTask(
                        c,
                        root,
                        current,
                        liveMsgView,
                        isDark
                    )
                ).start()
            }
            else -> {
                val c = activity
                val id = firstArg as String
                val devicesListContainer = secondArg as LinearLayout
                val devId = thirdArg as String
                Thread(
                    DeviceListTask(
                        c,
                        devicesListContainer,
                        id,
                        devId,
                        fourthArg as String,
                        isDark
                    )
                ).start()
            }
        }
    }
}
