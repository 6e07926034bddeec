/*
 * Maps a DaniUiSnapshot to the next one, in two modes that also pass files out through result.
 * Mode 0 cancels a task: it drops that task's pending uploads, marks its conversations stopped,
 * clears queued work and sets the state to idle with a cancelled subtitle. An empty taskId applies
 * this to everything. Any other mode removes one upload by localId and decides whether the
 * thinking state should continue.
 */
package app.ui2

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref

class StateUpdater(
    private val result: Ref.ObjectRef<Any?>,
    private val taskId: String,
    private val mode: Int
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot {
        if (mode == 0) {
            val toRemove: MutableList<PendingMediaUpload> = mutableListOf<PendingMediaUpload>()
            val toKeep: MutableList<PendingMediaUpload> = mutableListOf<PendingMediaUpload>()
            for (item in prev.pendingUploads) {
                // Kept only when both ids are set and differ; an upload with no cid, or any upload
                // when taskId is empty, is removed.
                if (taskId.isNotEmpty() && item.cid.isNotEmpty() && item.cid != taskId) {
                    toKeep.add(item)
                } else {
                    toRemove.add(item)
                }
            }
            val filesToRemove: MutableList<File?> = mutableListOf()
            for (p in toRemove) {
                // Both the video and plain file of each removed upload are collected, skipping
                // nulls.
                val candidates: Array<File?> = arrayOf(p.localVideoFile, p.localFile)
                for (f in candidates) {
                    if (f != null) {
                        filesToRemove.add(f)
                    }
                }
            }
            // In mode 0 result holds a list of files; in the other mode it holds a single File or
            // null.
            result.element = filesToRemove
            // An empty taskId clears every running cid; otherwise only taskId is removed.
            val nextRunningCids: Set<String> = if (taskId.isNotEmpty()) {
                prev.runningCids - taskId
            } else {
                emptySet()
            }
            val nextConversations: MutableList<DaniConversationItem> = ArrayList(prev.conversations.size)
            for (conversation in prev.conversations) {
                if (taskId.isEmpty() || conversation.cid == taskId) {
                    nextConversations.add(
                        conversation.copy(
                            running = false,
                            taskText = "",
                            subagentCount = 0,
                            pinned = false,
                            active = false
                        )
                    )
                } else {
                    nextConversations.add(conversation)
                }
            }
            // Without a context the English subtitle is used.
            val context: Context? = Localizer.appContext
            return prev.copy(
                state = "idle",
                isAwake = false,
                isSpeaking = false,
                stepIndex = 0,
                stepCount = 0,
                subtitle = if (context == null) {
                    "\ud83d\uded1 Task cancelled"
                } else {
                    Localizer.localize(context, "\ud83d\uded1 Đã hủy tác vụ", "\ud83d\uded1 Task cancelled")
                },
                liveTranscript = "",
                voiceLevel = 0f,
                daniTask = "",
                taskDetail = "",
                agRunning = false,
                canCancel = false,
                conversations = nextConversations,
                runningCids = nextRunningCids,
                queuedItems = emptyList(),
                pendingUploads = toKeep
            )
        }
        var removedUpload: PendingMediaUpload? = null
        for (upload in prev.pendingUploads) {
            if (upload.localId == taskId) {
                removedUpload = upload
                break
            }
        }
        // Prefers the video file; null when no upload had this localId.
        result.element = removedUpload?.localVideoFile ?: removedUpload?.localFile
        val remaining: MutableList<PendingMediaUpload> = mutableListOf<PendingMediaUpload>()
        for (upload in prev.pendingUploads) {
            if (upload.localId != taskId) {
                remaining.add(upload)
            }
        }
        // The session's active conversation takes precedence; uploads belonging to other
        // conversations don't count as activity.
        val activeCid: String = AssistantSession.activeConversationId.ifEmpty { prev.activeCid }
        var hasUploadActivity: Boolean = false
        if (remaining.isNotEmpty()) {
            for (upload in remaining) {
                if (activeCid.isNotEmpty() && upload.cid.isNotEmpty() && upload.cid != activeCid) {
                    continue
                }
                if (upload.status == "uploading" || upload.status == "processing") {
                    hasUploadActivity = true
                    break
                }
            }
        }
        // With no uploading or processing item, not paused and agRunning false, a thinking state
        // drops to awake or idle and canCancel becomes false.
        val stillThinking: Boolean = hasUploadActivity || AssistantSession.paused || prev.agRunning
        // A task text with the "Đang tải" prefix is cleared once no upload is active.
        val daniTask: String = if (!hasUploadActivity && prev.daniTask.startsWith("Đang tải")) "" else prev.daniTask
        return prev.copy(
            state = if (!stillThinking && prev.state == "thinking") {
                if (AssistantSession.isAwake()) "awake" else "idle"
            } else {
                prev.state
            },
            daniTask = daniTask,
            canCancel = stillThinking,
            pendingUploads = remaining
        )
    }
}
