/*
 * Bundles many one-argument functions into one class. Each shared instance in the companion
 * carries a fixed case number, and invoke dispatches on it. Most cases take a DaniUiSnapshot and
 * return a changed copy, reading live values such as the active conversation, speaking and awake
 * state from AssistantSession. The other cases extract text, stop voice output, score camera sizes
 * or build a change key for an upload. Callers pass an instance where a function of Any is
 * expected, and they must pass the type its case casts to.
 */
package app.ui2

import android.hardware.Camera
import com.cysarel.DaniVoiceService
import kotlin.jvm.internal.Lambda

/**
 * Chat state reducers and key selectors; [caseIndex] picks which one an instance runs.
 */
class StateReducer4(arity: Int, val caseIndex: Int) : Lambda<Any>(arity), Function1<Any, Any> {
    /**
     * Every instance has arity 1, and the number each one holds is the case it runs in invoke.
     */
    companion object {
        @JvmField val trimmedText = StateReducer4(1, 0)
        @JvmField val stopVoice = StateReducer4(1, 1)
        @JvmField val finishVoiceSession = StateReducer4(1, 2)
        @JvmField val idleIfQuietFirst = StateReducer4(1, 3)
        @JvmField val dropDaniTasks = StateReducer4(1, 4)
        @JvmField val taskText = StateReducer4(1, 5)
        @JvmField val clearPendingFirst = StateReducer4(1, 6)
        @JvmField val clearPendingSecond = StateReducer4(1, 7)
        @JvmField val clearPendingThird = StateReducer4(1, 8)
        @JvmField val startRecognizing = StateReducer4(1, 9)
        @JvmField val endRecognizing = StateReducer4(1, 10)
        @JvmField val refreshCanCancel = StateReducer4(1, 11)
        @JvmField val startSpeaking = StateReducer4(1, 12)
        @JvmField val stopSpeaking = StateReducer4(1, 13)
        @JvmField val startListening = StateReducer4(1, 14)
        @JvmField val startThinking = StateReducer4(1, 15)
        @JvmField val wakeUp = StateReducer4(1, 16)
        @JvmField val idleIfQuietSecond = StateReducer4(1, 17)
        @JvmField val closeDialogs = StateReducer4(1, 18)
        @JvmField val closeVoiceBar = StateReducer4(1, 19)
        @JvmField val resetToIdle = StateReducer4(1, 20)
        @JvmField val clearSpeaking = StateReducer4(1, 21)
        @JvmField val awakeListening = StateReducer4(1, 22)
        @JvmField val sizeScore = StateReducer4(1, 23)
        @JvmField val sizeDistance = StateReducer4(1, 24)
        @JvmField val closeOverlay = StateReducer4(1, 25)
        @JvmField val closeAllPanels = StateReducer4(1, 26)
        @JvmField val uploadKey = StateReducer4(1, 27)
        /** A poll failed: the computer is out of reach until a poll answers again. */
        @JvmField val setBusy = StateReducer4(1, 28)
        @JvmField val serviceStopped = StateReducer4(1, 29)
        /** The background service was switched off, not only stopped. */
        @JvmField val serviceShutDown = StateReducer4(1, 30)
    }

    /**
     * Used only by case 26. It hides the overlay, sheet and dialog but leaves the popup and voice
     * bar as they are.
     */
    private fun closePanels(v: Any): Any {
        val s = v as DaniUiSnapshot
        return s.copy(overlayVisible = false, sheetVisible = false, dialogVisible = false)
    }

    /**
     * The cast on v depends on caseIndex, so passing the wrong argument type throws
     * ClassCastException. Index 27, and any index not listed, builds the upload key.
     */
    override fun invoke(v: Any): Any = when (caseIndex) {
        0 -> (v as DaniMessage).text.trim()
        // This case has side effects only and returns Unit. Passing true also cancels the current
        // task.
        1 -> {
            val isStopPress = v as Boolean
            val appContext = AssistantSession.appContext
            // Each helper's context is null-checked, so a helper that never got one is skipped
            // while the rest still stop.
            if (appContext != null) AssistantSession.stopPlayback(appContext)
            val wakeContext = VoiceWakeHelper.appContext
            if (wakeContext != null) VoiceWakeHelper.post(VoiceWakeTask(wakeContext, 1))
            DaniVoiceService.stopSpeaking()
            if (isStopPress) AssistantSession.cancelCurrentTask()
            Unit
        }
        2 -> {
            val s = v as DaniUiSnapshot
            var cid = AssistantSession.activeConversationId
            // When the session has no active conversation, the snapshot's conversation is used
            // instead.
            if (cid.isEmpty()) cid = s.activeCid
            // An upload of the current conversation is still in flight
            val sending = s.pendingUploads.any { !(cid.isNotEmpty() && it.cid.isNotEmpty() && it.cid != cid) && (it.status == "uploading" || it.status == "processing") }
            val phase = if (AssistantSession.isSpeaking) "speaking" else "idle"
            val awake = AssistantSession.isAwake()
            // Reopening the voice bar clears the task, transcript and task list. canCancel stays
            // true while a matching upload or a pending voice task exists.
            s.copy(voiceBarVisible = true, hintVisible = false, state = phase, isAwake = awake, daniTask = "", liveTranscript = "", agRunning = false, canCancel = sending || AssistantSession.voiceTaskPending, activeTasks = emptyList())
        }
        // The state is left untouched while speaking or thinking, so the idle timeout cannot
        // interrupt a reply.
        3 -> { val s = v as DaniUiSnapshot; if (s.isSpeaking || s.state == "thinking") s else s.copy(state = "idle", isAwake = false, countdownSec = 0, subtitle = "", voiceLevel = 0f) }
        4 -> {
            val s = v as DaniUiSnapshot
            // Removes the assistant's own tasks and keeps the user's.
            val userTasks = s.activeTasks.filterNot { it.kind == "dani" }
            var cid = AssistantSession.activeConversationId
            if (cid.isEmpty()) cid = s.activeCid
            // An upload counts unless both ids are non-empty and differ. For example, with cid
            // "a", an uploading item with cid "b" is ignored, but a processing item with no cid
            // counts.
            val sending = s.pendingUploads.any { !(cid.isNotEmpty() && it.cid.isNotEmpty() && it.cid != cid) && (it.status == "uploading" || it.status == "processing") }
            val busy = sending || s.agRunning || userTasks.isNotEmpty()
            // The state leaves "thinking" only when nothing is uploading, and then becomes awake
            // or idle.
            val phase = if (!sending && s.state == "thinking") { if (AssistantSession.isAwake()) "awake" else "idle" } else s.state
            s.copy(state = phase, daniTask = "", canCancel = busy, activeTasks = userTasks)
        }
        5 -> (v as DaniActiveTaskItem).text
        // Three instances share this effect.
        6, 7, 8 -> (v as DaniUiSnapshot).copy(quotedReply = null)
        9 -> { val s = v as DaniUiSnapshot
            var recognizing = s.daniTask
            // A placeholder is filled in only when no task text exists. It is localized when
            // Localizer has a context, otherwise it falls back to English.
            if (recognizing.isBlank()) {
                val context = Localizer.appContext
                recognizing = if (context != null) Localizer.text(context, "Đang nhận diện giọng nói...", "Recognizing speech...") else "Recognizing speech..."
            }
            s.copy(state = "thinking", voiceLevel = 0f, daniTask = recognizing, canCancel = true)
        }
        10 -> {
            val s = v as DaniUiSnapshot
            if (s.isSpeaking) s else {
                val phase = if (AssistantSession.isAwake()) "awake" else "idle"
                val task = s.daniTask
                // Only that exact placeholder literal is cleared; any other task text, including
                // the English placeholder, stays.
                val cleared = if (task == "Đang nhận diện giọng nói...") "" else task
                s.copy(state = phase, daniTask = cleared)
            }
        }
        11 -> { val s = v as DaniUiSnapshot; var cid = AssistantSession.activeConversationId; if (cid.isEmpty()) cid = s.activeCid
            // The result is true if the agent is running, a task is set or active tasks exist;
            // otherwise it depends on a matching upload. The snapshot is copied only when the
            // value changes, so otherwise the same instance is returned.
            val can = if (!s.agRunning && s.daniTask.isBlank() && s.activeTasks.isEmpty()) s.pendingUploads.any { !(cid.isNotEmpty() && it.cid.isNotEmpty() && it.cid != cid) && (it.status == "uploading" || it.status == "processing") } else true
            if (s.canCancel != can) s.copy(canCancel = can) else s }
        12 -> { (v as DaniUiSnapshot).copy(state = "speaking", isSpeaking = true, speakingTtsId = AssistantSession.ttsId, subtitle = "") }
        13 -> {
            val s = v as DaniUiSnapshot
            // Acts only while something is speaking. Unlike the other cases, this upload check
            // ignores conversation ids.
            if (s.isSpeaking || s.speakingTtsId != 0) {
                var sendingNow = false
                if (!s.agRunning && s.daniTask.isBlank()) {
                    sendingNow = s.pendingUploads.any { it.status == "uploading" || it.status == "processing" }
                }
                val busy = s.agRunning || s.daniTask.isNotBlank() || sendingNow || AssistantSession.voiceTaskPending
                s.copy(isSpeaking = false, speakingTtsId = 0, voiceLevel = 0f, canCancel = busy)
            } else s
        }
        14 -> (v as DaniUiSnapshot).copy(state = "listening", isAwake = true)
        15 -> (v as DaniUiSnapshot).copy(state = "thinking", voiceLevel = 0f)
        16 -> { val s = v as DaniUiSnapshot; if (s.isSpeaking) s else s.copy(state = "awake", voiceLevel = 0f) }
        17 -> { val s = v as DaniUiSnapshot; if (s.isSpeaking || s.state == "thinking") s else s.copy(state = "idle", isAwake = false, countdownSec = 0, subtitle = "", voiceLevel = 0f) }
        18 -> { val s = v as DaniUiSnapshot; if (s.dialogVisible || s.popupVisible) s.copy(dialogVisible = false, popupVisible = false) else s }
        19 -> (v as DaniUiSnapshot).copy(voiceBarVisible = false, hintVisible = false)
        20 -> { val s = v as DaniUiSnapshot
            var task = s.daniTask
            // The placeholder is always cleared. Any other task text is cleared only if
            // AssistantSession.isStaleStatus judges it stale.
            if (task != "Đang nhận diện giọng nói...") { if (AssistantSession.isStaleStatus(task)) task = "" } else task = ""
            s.copy(state = "idle", isAwake = false, isSpeaking = false, speakingTtsId = 0, countdownSec = 0, liveTranscript = "", subtitle = "", voiceLevel = 0f, daniTask = task)
        }
        21 -> (v as DaniUiSnapshot).copy(isSpeaking = false, speakingTtsId = 0)
        // Waking restarts the countdown at 11 and clears the transcript and subtitle.
        22 -> (v as DaniUiSnapshot).copy(dialogVisible = false, state = "awake", isAwake = true, isSpeaking = false, speakingTtsId = 0, countdownSec = 11, liveTranscript = "", subtitle = "")
        // Returns 0 when the longer side is within 720..1280 inclusive, otherwise 1. For example,
        // 1280x720 gives 0 and 1920x1080 gives 1.
        23 -> { val m = (v as Camera.Size); val sz = maxOf(m.width, m.height); val score = if (sz in 720..1280) 0 else 1; score }
        // Distance of the longer side from 1080. For example, 1920x1080 gives 840 and 1280x720
        // gives 200.
        24 -> { val m = (v as Camera.Size); Math.abs(maxOf(m.width, m.height) - 1080) }
        25 -> (v as DaniUiSnapshot).copy(overlayVisible = false, dialogVisible = false)
        26 -> closePanels(v)
        28 -> (v as DaniUiSnapshot).copy(serverReachable = false)
        29 -> (v as DaniUiSnapshot).copy(serviceRunning = false)
        // Index 27 reaches the else branch below. It joins id, progress, status, size and the
        // error text's hash with colons, so a change to any of them gives a different key.
        30 -> (v as DaniUiSnapshot).copy(serviceRunning = false, serviceEnabled = false)
        else -> { val m = (v as PendingMediaUpload); "${m.localId}:${m.progressPct}:${m.status}:${m.totalBytes}:${m.errorText.hashCode()}" }
    }
}
