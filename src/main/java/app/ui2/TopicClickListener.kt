/*
 * Handles taps in the pairing dialogs. A PC row tap switches the paired PC and redraws the account
 * section. A topic button tap stores the chosen topic and updates the buttons. The item and
 * container are stored as Any and cast back in onClick according to the kind.
 */
package app.ui2

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import app.ui2.PairingDialogs.buildAccountSection
import app.ui2.VoiceActions.onPrefsChanged
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref
import app.ui2.PairingDialogs.applySelection

/**
 * kind 0 switches PC rows, kind 1 selects topics; item and container hold different types per kind.
 */
internal class TopicClickListener private constructor(
    private val kind: Int,
    private val liveMsg: Ref.ObjectRef<String?>,
    private val flag: Boolean,
    private val activity: Activity,
    private val item: Any,
    private val container: Any,
) : View.OnClickListener {
    /**
     * This PC row overload sets kind 0, with the CloudPc as item and the section root as
     * container.
     */
    constructor(
        activity: Activity,
        root: LinearLayout,
        pc: CloudPc,
        liveMsgView: Ref.ObjectRef<String?>,
        flag: Boolean,
    ) : this(0, liveMsgView, flag, activity, pc, root)

    /**
     * This topic overload sets kind 1, with the topic id as item and the id-to-button map as
     * container; its parameter order differs from the PC overload.
     */
    constructor(
        selectedTopic: Ref.ObjectRef<String?>,
        topicId: String,
        topicButtons: LinkedHashMap<*, *>,
        flag: Boolean,
        activity: Activity,
    ) : this(1, selectedTopic, flag, activity, topicId, topicButtons)

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val pc = item as CloudPc
                val root = container as LinearLayout
                // Nothing refreshes unless switchToPairedPc returns true; the client is reset before
                // prefs and UI reload.
                if (PairingStore.switchToPairedPc(activity, pc.pcId)) {
                    ApiClient.reset()
                    onPrefsChanged(activity)
                    (activity as? MainActivity)?.refreshUi()
                    // Redraws the account section in root with the same ref and flag.
                    buildAccountSection(activity, root, liveMsg, flag)
                }
                return
            }

            else -> {
                val topicId = item as String
                val topicButtons = container as LinkedHashMap<*, *>
                // Any failure of the haptic call is swallowed, so the selection still applies.
                try {
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {
                }
                // The ref is set before applySelection, which receives both it and the button map.
                liveMsg.element = topicId
                applySelection(topicButtons, liveMsg, flag, activity)
            }
        }
    }
}
