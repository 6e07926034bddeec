package app.ui2

/**
 * Reducer that appends [upload] and marks the chat busy and "thinking". Mode 0 labels a video
 * upload and mode 1 a file upload. Any other mode, including 2 from the two-argument constructor,
 * uses [filterText] as the fallback status text.
 */
class ChatPromptUpdater : (Any?) -> Any? {

  val filterText: String
  val upload: PendingMediaUpload
  val mode: Int

  constructor(upload: PendingMediaUpload, filterText: String) {
    this.filterText = filterText
    this.upload = upload
    this.mode = 2
  }

  constructor(filterText: String, upload: PendingMediaUpload, mode: Int) {
    this.filterText = filterText
    this.upload = upload
    this.mode = mode
  }

  override fun invoke(o: Any?): Any? {
    when (mode) {
        0 -> {
            val prev = o as DaniUiSnapshot
            // In modes 0 and 1, filterText is compared with the active conversation id. If neither
            // check matches, the upload is still appended but state, voiceLevel, canCancel and
            // quotedReply stay unchanged.
            val isActive = AssistantSession.activeConversationId.isEmpty() || AssistantSession.activeConversationId == this.filterText
            var status = prev.state
            var voiceLevel = prev.voiceLevel
            var canCancel = prev.canCancel
            var quotedReply = prev.quotedReply
            if (isActive) {
                status = "thinking"
                voiceLevel = 0.0f
                canCancel = true
                quotedReply = null
            }
            var uploadStatus = prev.daniTask
            val uploads = prev.pendingUploads
            if (isActive) {
                // A non-blank status text is kept. The upload label is only a default.
                if (uploadStatus.isBlank()) {
                    val context = Localizer.appContext
                    // The English label is used when no context is available.
                    uploadStatus =
                        if (context == null) "Uploading video & voice to Dani..." else Localizer.pick(
                            context,
                            "Đang tải video & giọng nói lên Dani...",
                            "Uploading video & voice to Dani..."
                        )
                }
            }
            return prev.copy(
                state = status,
                voiceLevel = voiceLevel,
                daniTask = uploadStatus,
                canCancel = canCancel,
                quotedReply = quotedReply,
                pendingUploads = uploads + upload
            )
        }
        1 -> {
            val prev = o as DaniUiSnapshot
            val isActive = AssistantSession.activeConversationId.isEmpty() || AssistantSession.activeConversationId == this.filterText
            var status = prev.state
            var voiceLevel = prev.voiceLevel
            var canCancel = prev.canCancel
            var quotedReply = prev.quotedReply
            if (isActive) {
                status = "thinking"
                voiceLevel = 0.0f
                canCancel = true
                quotedReply = null
            }
            var uploadStatus = prev.daniTask
            val uploads = prev.pendingUploads
            if (isActive) {
                if (uploadStatus.isBlank()) {
                    val context = Localizer.appContext
                    uploadStatus =
                        if (context == null) "Uploading file & voice to Dani..." else Localizer.pick(
                            context,
                            "Đang tải tệp & giọng nói lên Dani...",
                            "Uploading file & voice to Dani..."
                        )
                }
            }
            return prev.copy(
                state = status,
                voiceLevel = voiceLevel,
                daniTask = uploadStatus,
                canCancel = canCancel,
                quotedReply = quotedReply,
                pendingUploads = uploads + upload
            )
        }
        else -> {
            val prev = o as DaniUiSnapshot
            val uploadStatus = prev.daniTask
            val uploads = prev.pendingUploads
            // Here filterText is the status label itself. For example, a blank daniTask becomes
            // filterText, while a non-blank one is kept.
            val task =
                if (uploadStatus.isBlank()) filterText else uploadStatus
            return prev.copy(
                state = "thinking",
                daniTask = task,
                canCancel = true,
                quotedReply = null,
                pendingUploads = uploads + upload
            )
        }
    }
  }
}
