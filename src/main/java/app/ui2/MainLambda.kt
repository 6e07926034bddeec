/*
 * Packs several unrelated callbacks into one function object, picking the branch by mode. The
 * meaning of first, second and p depends on the mode, and each branch casts them. Modes 2, 3 and 4
 * are pure snapshot reducers that return a changed DaniUiSnapshot. The other modes act on views or
 * playback and return Unit.
 */
package app.ui2

import android.app.Dialog
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.cysarel.AssistActivity
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class MainLambda(
    val first:Any?, val second:Any?, val mode:Int): (Any?) -> Any? {

    /**
     * The arguments are swapped on purpose: canvas becomes first and activity becomes second,
     * matching the casts in mode 6.
     */
    constructor(activity: MainActivity, canvas: CanvasRenderer) : this(canvas, activity, 6)

    constructor(controller: SessionDrawer, activity: MainActivity) : this(controller, activity, 0)

    /**
     * In mode 5, invoke forwards its Boolean argument to action together with the row.
     */
    constructor(action: (ToggleRow, Boolean) -> Any?, session: ToggleRow) : this(action, session, 5)

    override fun invoke(p:Any?):Any?{
      return when(mode) {
        // Mode 1: the pending audio is cleared before it plays. An empty pending clip is dropped
        // without speaking, and the text is spoken only when there is no pending audio at all.
        1 -> { val txt=p as String; (first as Ref.BooleanRef).element = true
            val assistActivity=second as AssistActivity; assistActivity.sawActiveTurn = true
            val replyAudio = AssistantSession.pendingReplyAudio(); if (replyAudio != null) {
                AssistantSession.clearPendingReplyAudio();
                val ctx = assistActivity.applicationContext
                if (replyAudio.isNotEmpty()) AssistantSession.playReplyAudio(ctx, listOf(replyAudio), txt, emptyList())
            } else { VoiceActions.speakText(assistActivity, txt) }
            Unit
        }
        // Mode 2: second is the set of pinned cids used to reflag every row, and first replaces
        // pinnedCids.
        2 -> { val s=p as DaniUiSnapshot; s.copy(conversations = s.conversations.map { it.copy(pinned = (second as Set<*>).contains(it.cid)) }, pinnedCids = (first as List<String>))
        }
        // Mode 3: with cid "c1", an "ag" task tagged "c1" or "" is dropped, "c2" is kept, and
        // non-"ag" tasks are always kept. cidRef prefers the session's active id over the
        // snapshot's.
        3 -> { val s=p as DaniUiSnapshot; val removed=second as DaniActiveTaskItem; val cid=first as String; val list=s.activeTasks.filter { a -> a.id != removed.id && (cid.isEmpty() || a.kind != "ag" || (a.cid != cid && a.cid.isNotEmpty())) }; val agTasks=list.filter { it.kind == "ag" }; val agTxt=if (agTasks.isEmpty()) "" else agTasks.joinToString(separator="\n", transform=TaskFormat.agentLine); val cidRef=if (AssistantSession.activeConversationId.isEmpty()) s.activeCid else AssistantSession.activeConversationId
            // an upload counts only when it belongs to the current conversation (or either side has no cid)
            val upActive=s.pendingUploads.any { val same = cidRef.isEmpty() || it.cid.isEmpty() || it.cid == cidRef; same && (it.status == "uploading" || it.status == "processing") }
            // canCancel stays true while any agent, task text, active upload or session agent is
            // still busy.
            val busy=agTasks.isNotEmpty() || !s.daniTask.isBlank() || upActive || AssistantSession.agentBusy
            // The cid stops counting as running, and its row is cleared, only once no "ag" tasks
            // remain.
            val newRun=if (agTasks.isEmpty() && cid.isNotEmpty()) s.runningCids - cid else s.runningCids
            val newConvs=if (agTasks.isEmpty() && cid.isNotEmpty()) s.conversations.map { c -> if (c.cid == cid) c.copy(running = false, taskText = "") else c } else s.conversations; s.copy(agRunning = agTasks.isNotEmpty(), agTask = agTxt, canCancel = busy, conversations = newConvs, activeTasks = list, runningCids = newRun)
        }
        // Mode 4: an unknown localId returns the snapshot unchanged. A "thinking" state drops to
        // awake or idle once nothing is busy, and the uploading text is cleared when no upload is
        // still active.
        4 -> { val s=p as DaniUiSnapshot; val localId=first as String; val msg=second as String; var found=false; val list=s.pendingUploads.map { if (it.localId == localId) { found=true; it.copy(status = "failed", errorText = msg) } else it }; if (!found) s else { val stillUp=list.any { it.status == "uploading" || it.status == "processing" }; val busy=stillUp || AssistantSession.agentBusy || s.agRunning; val act=if (!busy && s.state == "thinking") { if (AssistantSession.isAwake()) "awake" else "idle" } else s.state; s.copy(state = act, daniTask = if (!stillUp && s.daniTask.startsWith(Localizer.format("Đang tải", "Uploading"))) "" else s.daniTask, canCancel = busy, pendingUploads = list) }
        }
        5 -> { (first as (ToggleRow, Boolean) -> Any?).invoke(second as ToggleRow, p as Boolean); Unit }
        // Mode 6: the bar's alpha ramps 0 to 1 as fraction goes from 0.20 to 1.0 (fraction = 0.5
        // gives 0.375), and the bar stays visible above 0.02 or while the composer is open.
        6 -> { val fraction=(p as Number).toFloat(); val activity=second as MainActivity; activity.inlineComposerBar?.let { bar ->
                bar.alpha = app.ui.ViewHelpers.normalizeClamped(fraction, 0.20f, 0.80f, 0f, 1f)
                bar.visibility = if (fraction > 0.02f || activity.composerOpen) View.VISIBLE else View.GONE }
            (first as CanvasRenderer).invalidate()
            Unit
        }
        else -> { val bitmap=p as Bitmap?; if ((first as Dialog).isShowing && bitmap != null && !bitmap.isRecycled) (second as ImageView).setImageBitmap(bitmap); Unit }
      }
    }
}
