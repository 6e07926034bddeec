package app.ui2

/**
 * Reducer that appends [participant] and marks the chat busy and "thinking". Mode 0 labels a video
 * upload and mode 1 a file upload. Any other mode, including 2 from the two-argument constructor,
 * uses [filterText] as the fallback status text.
 */
class ChatPromptUpdater : (Any?) -> Any? {

  val filterText: String
  val participant: ChatMessage2
  val mode: Int

  constructor(participant: ChatMessage2, filterText: String) {
    this.filterText = filterText
    this.participant = participant
    this.mode = 2
  }

  constructor(filterText: String, participant: ChatMessage2, mode: Int) {
    this.filterText = filterText
    this.participant = participant
    this.mode = mode
  }

  override fun invoke(o: Any?): Any? {
    when (mode) {
        0 -> {
            val prev = o as ChatState
            // In modes 0 and 1, filterText is compared with the active conversation id. If neither
            // check matches, the message is still appended but status, progress, busy and
            // pendingMessage stay unchanged.
            val isActive = AppSettings.activeConversationId.isEmpty() || AppSettings.activeConversationId == this.filterText
            var status = prev.status
            var preparing = prev.progress
            var converting = prev.busy
            var codecs = prev.pendingMessage
            if (isActive) {
                status = "thinking"
                preparing = 0.0f
                converting = true
                codecs = null
            }
            var uploadStatus = prev.statusText
            val participants = prev.messages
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
                status = status,
                progress = preparing,
                statusText = uploadStatus,
                busy = converting,
                pendingMessage = codecs,
                messages = participants + participant
            )
        }
        1 -> {
            val prev = o as ChatState
            val isActive = AppSettings.activeConversationId.isEmpty() || AppSettings.activeConversationId == this.filterText
            var status = prev.status
            var preparing = prev.progress
            var converting = prev.busy
            var codecs = prev.pendingMessage
            if (isActive) {
                status = "thinking"
                preparing = 0.0f
                converting = true
                codecs = null
            }
            var uploadStatus = prev.statusText
            val participants = prev.messages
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
                status = status,
                progress = preparing,
                statusText = uploadStatus,
                busy = converting,
                pendingMessage = codecs,
                messages = participants + participant
            )
        }
        else -> {
            val prev = o as ChatState
            val uploadStatus = prev.statusText
            val participants = prev.messages
            // Here filterText is the status label itself. For example, a blank statusText becomes
            // filterText, while a non-blank one is kept.
            val u2 =
                if (uploadStatus.isBlank()) filterText else uploadStatus
            return prev.copy(
                status = "thinking",
                statusText = u2,
                busy = true,
                pendingMessage = null,
                messages = participants + participant
            )
        }
    }
  }
}
