/*
 * Handles a click in one of two modes fixed by the constructor used: picking an annotation tool
 * for the crop canvas (kind 0), or removing a paired computer from a dialog (kind 1). Both
 * constructors store their arguments in the same untyped fields. onClick casts them back by kind,
 * so what each field means depends on the mode.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Click handler for a crop tool row ([kind] 0) or for removing a paired device ([kind] 1).
 */
class ActionClickListener3 : View.OnClickListener {
    /**
     * The Ref holders let this listener change the selected tool and read the canvas in place, so
     * anyone holding the same holders sees the change.
     */
    constructor(target: Ref.ObjectRef<AnnotationTool>, item: ToolSpec, source: Ref.ObjectRef<CropView?>, peer: ArrayList<*>, flag: Boolean, host: MainActivity, container: LinearLayout) { this.kind = 0; this.target = target; this.item = item; this.source = source; this.peer = peer; this.flag = flag; this.host = host; this.container = container }
    constructor(target: Activity, source: CloudPc, item: TextView, flag: Boolean, peer: TextView, container: LinearLayout, host: Dialog) { this.kind = 1; this.target = target; this.source = source; this.item = item; this.flag = flag; this.peer = peer; this.container = container; this.host = host }
    val kind: Int
    val target: Any
    val source: Any
    val item: Any
    val flag: Boolean
    val peer: Any
    val container: LinearLayout
    val host: Any

    override fun onClick(v: View) {
        if (kind == 0) {
            @Suppress("UNCHECKED_CAST")
            val selected = target as Ref.ObjectRef<AnnotationTool>
            val toolSpec = item as ToolSpec
            @Suppress("UNCHECKED_CAST")
            val canvasRef = source as Ref.ObjectRef<CropView?>
            val tool = toolSpec.tool
            // Clicking the tool that is already selected does nothing: there is no haptic, no
            // canvas reset and no row rebind.
            if (selected.element != tool) {
                // runCatching keeps a failed haptic call from blocking the selection.
                runCatching { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) }
                selected.element = tool
                // The canvas must be set before a different tool is clicked, or this throws.
                val canvas = canvasRef.element ?: throw UninitializedPropertyAccessException("cropCanvas")
                if (canvas.mode != tool) {
                    // Changing mode drops the grabbed handle, any drawing in progress and the
                    // pending points, so a half-drawn shape from the old tool does not carry over.
                    canvas.mode = tool; canvas.handle = CropHandle.NONE; canvas.drawing = false; canvas.pendingPoints.clear()
                    canvas.invalidate()
                }
                // The rows are rebound so that their look follows the new selection.
                @Suppress("UNCHECKED_CAST")
                ShapeTools.bindToolRows(peer as ArrayList<ToolTabHolder>, selected, flag, host as MainActivity, container)
            }
            return
        }
        val activity = target as Activity
        val paired = source as CloudPc
        val nameView = item as TextView
        val helpView = peer as TextView
        val deleteZone = container
        val dialog = host as Dialog
        // The local steps run first and in this order. The store entry is removed, the client is
        // reset, voice prefs are reloaded, and then the labels and the list are rebuilt.
        PairingStore.removePairedPc(activity, paired.pcId)
        ApiClient.reset()
        VoiceActions.onPrefsChanged(activity)
        PairingDialogs.updatePairedLabels(activity, nameView, flag, helpView)
        PairingDialogs.rebuildPairedList(deleteZone, activity, flag, dialog, nameView, helpView)
        if (activity is MainActivity) activity.refreshUi()
        // The server-side removal runs off the main thread and only with an account session. Its
        // result is never checked, and the toast shows either way.
        if (PairingStore.hasAccountSession(activity)) Thread { ApiClient.removePc(activity, paired.pcId) }.start()
        Toast.makeText(activity, Localizer.format("Đã gỡ {0}", "Removed {0}", paired.name), Toast.LENGTH_SHORT).show()
    }
}
