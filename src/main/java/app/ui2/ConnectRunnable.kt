/*
 * Carries the arguments for one of two deferred UI steps in one Runnable, so it can be posted to a
 * handler or view. Each constructor sets mode and fills the same ten fields with different types,
 * and run casts them back by mode. In the pairing path it compares the stored paired PCs with the
 * limit. It then either opens the terms dialog straight away or asks which PC to replace first.
 * PairingDialogs.ready is read and cleared on every pass that reaches the limit check.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.cysarel.MainActivity
import java.io.Serializable

/**
 * Mode 0 continues pairing with a PC, first asking which paired PC to replace when the limit is reached.
 * Mode 1 passes a dialog's video views on to MainActivity.
 */
class ConnectRunnable : Runnable {
    val mode: Int
    val context: Context
    val dialog: Dialog?
    val pcIdOrSource: String
    /**
     * These fields hold strings in mode 0 but an activity, a BooleanRef and views in mode 1, so
     * their declared types stay loose and every read needs a cast that matches the mode.
     */
    val pcNameOrActivity: Any
    val lanOrFlag: Serializable
    val tsOrLabel: Any
    val extOrContainer: Any
    val tokOrVideo: Any
    val ekOrImage: Any

    constructor(activity: Activity, dialog: Dialog?, pcId: String, pcName: String, lan: String, ts: String, ext: String, tok: String, ek: String) {
        mode = 0
        context = activity
        this.dialog = dialog
        pcIdOrSource = pcId
        pcNameOrActivity = pcName
        lanOrFlag = lan
        tsOrLabel = ts
        extOrContainer = ext
        tokOrVideo = tok
        ekOrImage = ek
    }

    override fun run() {
        if (mode != 0) {
            // The casts only succeed for values stored by the mode 1 constructor; any other mix
            // throws ClassCastException.
            MainActivity.loadVideoIntoDialog(
                context, pcIdOrSource, pcNameOrActivity as MainActivity, lanOrFlag as kotlin.jvm.internal.Ref.BooleanRef, dialog,
                tsOrLabel as TextView, extOrContainer as FrameLayout, tokOrVideo as VideoView, ekOrImage as ImageView,
            )
            return
        }
        val activity = context as Activity
        val pcId = pcIdOrSource
        val pcName = pcNameOrActivity as String
        val lan = lanOrFlag as String
        val ts = tsOrLabel as String
        val ext = extOrContainer as String
        val tok = tokOrVideo as String
        val ek = ekOrImage as String

        // The activity may have gone away while this runnable waited, and showing a dialog on a
        // finished window would fail, so it stops here.
        if (activity.isFinishing || activity.isDestroyed) return
        // The safe call allows a null dialog, and a dialog that is no longer showing is left as it
        // is.
        if (dialog?.isShowing == true) dialog.dismiss()

        val paired = PairingStore.loadPairedPcs(activity)
        // A stored limit of zero or below is treated as 1, so at least one PC can always be
        // paired.
        val cap = PairingStore.getMaxPcs(activity).let { if (it < 1) 1 else it }
        val targetKey = PairingStore.resolveStoreKey(pcId, pcName)
        val exists = paired.any { it.pcId == targetKey }

        // Re-pairing a PC that is already stored, or staying under the limit, needs no
        // replacement, so ready is cleared and no PC id to replace is passed.
        if (exists || paired.size < cap) {
            PairingDialogs.ready = false
            PairingDialogs.showTermsDialog(activity, ConnectAction(activity, pcName, lan, ts, ext, tok, pcId, ek, null))
            return
        }

        // The old ready value is kept before it is cleared, so a true value affects this run only.
        val rp = PairingDialogs.ready
        PairingDialogs.ready = false
        // This takes the entry at index cap - 1. With cap 3 and three stored PCs it is the third
        // one; with cap 1 it is the first.
        val replace = paired.drop(cap - 1).firstOrNull() as CloudPc?
        if (cap == 1 || rp) {
            PairingDialogs.showTermsDialog(activity, ConnectAction(activity, pcName, lan, ts, ext, tok, pcId, ek, replace?.pcId))
        } else if (replace != null) {
            // Otherwise the user first confirms the replacement. The ConnectAction given here
            // takes the PC to replace as its first argument.
            PairingDialogs.showPcLimitDialog(activity, pcName, replace, cap, ConnectAction(replace, activity, pcName, lan, ts, ext, tok, pcId, ek))
        } else {
            PairingDialogs.showTermsDialog(activity, ConnectAction(activity, pcName, lan, ts, ext, tok, pcId, ek, null))
        }
    }

    /**
     * The mode 1 form takes a non-null dialog and keeps the video source string in the pcId slot.
     */
    constructor(context: Context, source: String, activity: MainActivity, flag: kotlin.jvm.internal.Ref.BooleanRef, dialog: Dialog, label: TextView, container: FrameLayout, video: VideoView, image: ImageView) {
        mode = 1
        this.context = context
        pcIdOrSource = source
        pcNameOrActivity = activity
        lanOrFlag = flag
        this.dialog = dialog
        tsOrLabel = label
        extOrContainer = container
        tokOrVideo = video
        ekOrImage = image
    }

}
