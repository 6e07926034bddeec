/*
 * Reducer that records a pending media upload on the UI snapshot. It appends store to
 * pendingUploads and enters the cancellable "thinking" state. Kind 0 uses the file-upload label
 * and any other kind uses the video-upload label, but only when the current task label is blank.
 */
package app.ui2

import android.content.Context

class UploadStatusUpdater(
    val store: PendingMediaUpload,
    val kind: Int
) : Function1<DaniUiSnapshot, DaniUiSnapshot> {
    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot {
        return when (kind) {
            0 -> {
                var daniTask = s.daniTask
                // Without an app context, the English label is used and Localizer is skipped.
                if (daniTask.isBlank()) {
                    val context: Context? = Localizer.appContext
                    daniTask = if (context != null) Localizer.text(context, "Đang tải tệp lên Dani...", "Uploading file to Dani...") else "Uploading file to Dani..."
                }
                s.copy(
                    state = "thinking",
                    daniTask = daniTask,
                    canCancel = true,
                    pendingUploads = s.pendingUploads + store
                )
            }
            else -> {
                var daniTask = s.daniTask
                if (daniTask.isBlank()) {
                    val context: Context? = Localizer.appContext
                    daniTask = if (context != null) Localizer.text(context, "Đang tải video lên Dani...", "Uploading video to Dani...") else "Uploading video to Dani..."
                }
                s.copy(
                    state = "thinking",
                    daniTask = daniTask,
                    canCancel = true,
                    pendingUploads = s.pendingUploads + store
                )
            }
        }
    }
}
