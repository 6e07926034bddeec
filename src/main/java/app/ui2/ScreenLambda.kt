/*
 * Packs several small callbacks into one class: three untyped slots plus a kind tag decide what a
 * one-argument call does. Kinds 0 to 2 take a DaniUiSnapshot and return an updated copy: they
 * re-pin conversations, queue a pending upload, or switch the active conversation. Kind 4 posts a
 * progress update to the UI thread, and any other kind shows a delivered bitmap. The two-argument
 * call handles the voice toggle. The slots hold different things for each kind, so the constructor
 * used and the casts in invoke must agree.
 */
package app.ui2

import android.app.Activity
import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.cysarel.MainActivity
import java.util.ArrayList
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class ScreenLambda : Lambda<Any?>, Function1<Any?, Any?>, Function2<Any?, Any?, Any?> {
    /**
     * Picks the branch of the one-argument invoke; the two-argument invoke ignores it.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(activity: Activity, task: ToggleSwitchView, callback: ToggleCallback) : super(2) {
        kind = 3
        first = activity
        second = task
        third = callback
    }

    /**
     * Slot order differs from the parameter order: the ref goes in first and the activity in
     * second, as the bitmap branch expects.
     */
    constructor(activity: MainActivity, bitmapRef: Ref.ObjectRef<*>, view: ImageView) : super(1) {
        kind = 5
        first = bitmapRef
        second = activity
        third = view
    }

    /**
     * General form used for kinds 0, 1, 2 and 4; the caller must place the slots in the order that
     * kind's branch casts them.
     */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) : super(1) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    // Voice toggle: applies the new state and asks for the microphone permission when enabling.
    override fun invoke(task: Any?, enabled: Any?): Any? {
        val isEnabled = enabled as Boolean
        val activity = first as Activity
        VoiceActions.setPassiveHotword(activity, isEnabled)
        if (isEnabled) {
            // A result other than 0 (PERMISSION_GRANTED) means the microphone is not yet allowed,
            // so a request is made; 2099 is the request code returned to the permission callback.
            if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                activity.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 2099)
            }
            // The switch is set and the callback told only once voice setup is recorded as done;
            // otherwise only the preference changes.
            if (PairingStore.isVoiceSetupDone(activity)) {
                (second as ToggleSwitchView).setChecked(true, false)
                (third as ToggleCallback).invoke(true)
            }
        }
        // Runs for both enabling and disabling, after the preference has been written.
        VoiceActions.onPrefsChanged(activity)
        return Unit
    }

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            0 -> {
                val s = arg as DaniUiSnapshot
                val list = ArrayList<DaniConversationItem>()
                // Each item's `pinned` flag is rebuilt from the set in `third`. The new list is
                // also stored in the ref so the caller can read it after the update.
                for (item in s.conversations) {
                    list.add(item.copy(pinned = (third as Set<*>).contains(item.cid)))
                }
                (first as Ref.ObjectRef<Any?>).element = list
                return s.copy(conversations = list, pinnedCids = second as List<String>)
            }
            1 -> {
                val s = arg as DaniUiSnapshot
                // Treated as thinking when no conversation is active or the active one is the
                // upload's conversation in first.
                val thinking = AssistantSession.activeConversationId.isEmpty() || AssistantSession.activeConversationId == first as String
                val state = if (thinking) "thinking" else s.state
                val level = if (thinking) 0.0F else s.voiceLevel
                val busy = if (thinking) true else s.canCancel
                val card = if (thinking) null else s.quotedReply
                // The fallback label in third is used only when the snapshot has no task text of
                // its own.
                val status = if (thinking && s.daniTask.isBlank()) third as String else s.daniTask
                return s.copy(
                    state = state,
                    voiceLevel = level,
                    daniTask = status,
                    canCancel = busy,
                    quotedReply = card,
                    pendingUploads = s.pendingUploads + (second as PendingMediaUpload)
                )
            }
            2 -> {
                val s = arg as DaniUiSnapshot
                val targetId = first as String
                val list = ArrayList<DaniConversationItem>()
                for (item in s.conversations) {
                    val isTarget = item.cid == targetId
                    // The target's unread count is cleared and only it is marked active; all other
                    // items lose their active flag.
                    list.add(item.copy(unreadCount = if (!isTarget) item.unreadCount else 0, active = isTarget))
                }
                var totalUnread = 0
                for (item in list) {
                    var unread = item.unreadCount
                    // Negative counts add nothing, so counts 2, -1 and 5 (target) give a total of
                    // 2.
                    if (item.cid == targetId || unread < 0) unread = 0
                    totalUnread += unread
                }
                val target = list.firstOrNull { it.cid == targetId }
                // The placeholder id "new" is never awaiting; otherwise either the snapshot's
                // running set or the item's own flag is enough.
                val awaiting = targetId != "new" &&
                    (s.runningCids.contains(targetId) || target != null && target.running)
                val preview = if (awaiting) target?.taskText ?: "" else ""
                val uploading = s.pendingUploads.any {
                    it.cid == targetId && (it.status == "uploading" || it.status == "processing")
                }
                // Only tasks for the newly active conversation are kept; transient fields above
                // are reset so nothing from the previous conversation shows.
                val tasks = s.activeTasks.filter { it.cid == targetId }
                return s.copy(
                    subtitle = "",
                    liveTranscript = "",
                    daniTask = "",
                    agTask = preview,
                    agRunning = awaiting,
                    canCancel = awaiting || uploading,
                    activeCid = targetId,
                    activeConvTitle = second as String,
                    conversations = list,
                    unreadTotal = totalUnread,
                    quotedReply = null,
                    activeTasks = tasks,
                    messages = third as List<DaniMessage>
                )
            }
            4 -> {
                // Progress arrives as any Number and is truncated to Int before the UI update.
                val intValue = (arg as Number).toInt()
                val activity = first as MainActivity
                activity.runOnUiThread(ProgressUiUpdate(activity, second as ProgressBar, intValue, third as TextView))
                return Unit
            }
            else -> {
                // The bitmap is stored and shown only if the activity is not finishing and the
                // bitmap is non-null and not recycled; otherwise the call does nothing.
                val bitmap = arg as Bitmap?
                if (!(second as MainActivity).isFinishing && bitmap != null && !bitmap.isRecycled) {
                    (first as Ref.ObjectRef<Any?>).element = bitmap
                    (third as ImageView).setImageBitmap(bitmap)
                }
                return Unit
            }
        }
    }
}
