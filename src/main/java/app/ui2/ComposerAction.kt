/*
 * Runs one composer or voice action of the main activity, chosen by mode, as a no-argument
 * function that can be passed around as a callback. Modes 0 to 3 and 15 to 17 open the camera or a
 * picker, and any mode above 17 opens the file picker. Mode 4 offers the first four as choices in
 * a plan sheet. Mode 6 moves staged media from the activity into AssistantSession and then starts
 * the microphone. Modes 11 and 12 return a Boolean read from the activity.
 */
package app.ui2

import android.content.Context
import android.os.SystemClock
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.ui2.PairingDialogs.showPlanBottomSheet
import com.cysarel.MainActivity

class ComposerAction(
    val activity: MainActivity,
    val mode: Int
) : () -> Any {
    override fun invoke(): Any {
        when (mode) {
            0 -> activity.launchCameraCapture()
            1 -> activity.launchGalleryPicker()
            2 -> activity.launchVideoPicker()
            3 -> activity.launchFilePicker()
            4 -> {
                // The soft keyboard is hidden only while the inline composer is open, before the
                // sheet appears. A missing input view or InputMethodManager skips this step.
                if (activity.composerOpen) {
                    activity.etComposerInput?.let { input ->
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(input.windowToken, 0)
                    }
                }
                // Each choice in the sheet is a new ComposerAction for modes 0 to 3, so picking
                // one runs the matching launcher above.
                showPlanBottomSheet(
                    activity,
                    ComposerAction(activity, 0),
                    ComposerAction(activity, 1),
                    ComposerAction(activity, 2),
                    ComposerAction(activity, 3)
                )
            }
            5 -> activity.setInlineComposerVisible(true, true)
            6 -> {
                // Staged media is checked in a fixed order: a video wins over a file, and a file
                // over photos. With nothing staged, the voice state decides what happens.
                if (activity.composerOpen) {
                    val currentVideo = activity.stagedVideo
                    val currentFile = activity.stagedFile
                    if (currentVideo != null) {
                        // Sending a video drops any pending photos and file, so only the video
                        // goes with the next question.
                        AssistantSession.pendingPhotoBytes = null
                        AssistantSession.pendingPhotoPreview = null
                        AssistantSession.pendingPhotos = emptyList()
                        AssistantSession.pendingPhotoPreviews = emptyList()
                        AssistantSession.clearPendingFile(true)
                        // An older pending video is replaced, and its temp file is deleted unless
                        // it is the same object being staged. runCatching ignores a failing
                        // delete.
                        AssistantSession.pendingVideo?.let { oldVideo ->
                            if (oldVideo !== currentVideo) {
                                runCatching { if (oldVideo.tempFile.exists()) oldVideo.tempFile.delete() }
                            }
                        }
                        AssistantSession.pendingVideo = currentVideo
                        activity.clearStagedMedia(clearVideo = false, clearFile = false)
                        activity.setInlineComposerVisible(false)
                        val ctx = Localizer.appContext
                        // When Localizer has no app context, the English text is shown.
                        Toast.makeText(
                            activity,
                            if (ctx != null) Localizer.localize(ctx, "Đang nghe câu hỏi của bạn cho video này...", "Listening to your question for this video...")
                            else "Listening to your question for this video...",
                            Toast.LENGTH_SHORT
                        ).show()
                        // The mic starts last, after the media is pending and the composer is
                        // hidden.
                        activity.triggerMicWithPermission(true)
                    } else if (currentFile != null) {
                        AssistantSession.clearPendingPhotos()
                        AssistantSession.clearPendingVideo(true)
                        AssistantSession.pendingFile?.let { oldFile ->
                            if (oldFile !== currentFile) {
                                runCatching { if (oldFile.tempFile.exists()) oldFile.tempFile.delete() }
                            }
                        }
                        AssistantSession.pendingFile = currentFile
                        activity.clearStagedMedia(clearVideo = false, clearFile = true, notifyUi = false)
                        activity.setInlineComposerVisible(false)
                        val ctx = Localizer.appContext
                        Toast.makeText(
                            activity,
                            if (ctx != null) Localizer.localize(ctx, "Đang nghe câu hỏi của bạn cho tệp này...", "Listening to your question for this file...")
                            else "Listening to your question for this file...",
                            Toast.LENGTH_SHORT
                        ).show()
                        activity.triggerMicWithPermission(true)
                    } else if (activity.stagedPhotos.isNotEmpty()) {
                        // count is the number of staged photos before empty payloads are dropped,
                        // and only it picks the singular or plural message.
                        val count = activity.stagedPhotos.size
                        val currentPhotos = activity.stagedPhotos.map { photo: CaptureResult -> photo.finalJpegBytes }
                        // The previews skip the same empty payloads, so they stay paired with the bytes.
                        val currentThumbnails = activity.stagedPhotos.filter { photo: CaptureResult -> photo.finalJpegBytes.isNotEmpty() }.map { photo: CaptureResult -> photo.previewBitmap }
                        // Empty payloads are skipped and at most 10 photos go with one question
                        val selectedPhotos = currentPhotos.filter { bytes -> bytes.isNotEmpty() }.take(10)
                        // When every payload is empty, the pending video and file are kept, yet
                        // pendingPhotos still becomes an empty list.
                        if (selectedPhotos.isNotEmpty()) {
                            AssistantSession.clearPendingVideo(true)
                            AssistantSession.clearPendingFile(true)
                        }
                        AssistantSession.pendingPhotos = selectedPhotos
                        // Example: 12 staged photos, one with empty bytes, give 11 payloads.
                        // take(10) keeps 10, and the previews are cut to the same 10. The first of
                        // each also fills the single-photo fields.
                        AssistantSession.pendingPhotoPreviews = currentThumbnails.take(selectedPhotos.size)
                        AssistantSession.pendingPhotoBytes = selectedPhotos.firstOrNull()
                        AssistantSession.pendingPhotoPreview = currentThumbnails.firstOrNull()
                        activity.clearStagedMedia(clearVideo = false, clearFile = true)
                        activity.setInlineComposerVisible(false)
                        val message = if (count > 1) Localizer.format("Đang nghe câu hỏi của bạn cho {0} ảnh này...", "Listening to your question for these {0} photos...", count)
                        else {
                            val ctx = Localizer.appContext
                            if (ctx == null) "Listening to your question for this photo..."
                            else Localizer.localize(ctx, "Đang nghe câu hỏi của bạn cho bức ảnh này...", "Listening to your question for this photo...")
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                        activity.triggerMicWithPermission(true)
                    } else {
                        val snapshot = VoiceStateStore.state
                        // With no staged media the question goes by voice alone. wakeOrStart
                        // handles it if the assistant is awake, listening or speaking, if the
                        // session is busy or responding, or if busyUntil is still ahead of the
                        // elapsed-realtime clock. Otherwise the composer is hidden and the mic
                        // starts with false.
                        if (snapshot.isAwake || snapshot.state == "listening" || snapshot.state == "awake" || snapshot.isSpeaking || AssistantSession.isBusy() || AssistantSession.isResponding || AssistantSession.busyUntil > SystemClock.elapsedRealtime()) {
                            VoiceActions.wakeOrStart(activity)
                        } else {
                            activity.setInlineComposerVisible(false)
                            activity.triggerMicWithPermission(false)
                        }
                    }
                } else {
                    // When the composer is closed, the mic starts with its default argument and
                    // staged media is left alone.
                    activity.triggerMicWithPermission()
                }
            }
            7 -> {
                activity.hideKeyboard()
                VoiceActions.wakeOrStart(activity)
            }
            8 -> VoiceActions.wakeOrStart(activity)
            9 -> {
                val ctx = Localizer.appContext
                AssistantSession.openConversation(
                    activity.applicationContext,
                    "new",
                    if (ctx != null) Localizer.localize(ctx, "Cuộc trò chuyện mới", "New conversation") else "New conversation"
                )
            }
            10 -> activity.syncChatTargetModeUi()
            // Visibility 0 is View.VISIBLE; with no scroll view the result is false.
            11 -> return activity.scrollMessages?.let { scrollMessages -> scrollMessages.visibility == 0 } ?: false
            12 -> return activity.activityResumed
            13 -> activity.centerContentFrame?.invalidate()
            14 -> {
                // A finishing activity skips the redraw and the render of the current
                // VoiceStateStore snapshot.
                if (!activity.isFinishing) {
                    activity.capsuleView?.invalidate()
                    activity.renderSnapshot(VoiceStateStore.state)
                }
            }
            15 -> activity.launchCameraCapture()
            16 -> activity.launchGalleryPicker()
            17 -> activity.launchVideoPicker()
            else -> activity.launchFilePicker()
        }
        // Every branch except 11 and 12 ends here and returns Unit.
        return Unit
    }
}
