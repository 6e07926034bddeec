/*
 * Maps a DaniUiSnapshot to a copy in which the message whose id equals requestId gets the edited
 * text and userEdited is set. When reRun is true, the state also becomes "thinking", a re-running
 * subtitle is shown and cancelling is enabled. Other messages and fields are kept as they are.
 */
package app.ui2

class RerunEditFunction(
    private val text: String,
    private val requestId: Int,
    private val reRun: Boolean
) : (Any?) -> Any {
    override fun invoke(prev: Any?): Any {
        val current = prev as DaniUiSnapshot
        val messages = ArrayList<DaniMessage>(current.messages.size)
        current.messages.forEach { m ->
            if (m.id == requestId) {
                // The first text is kept across repeated edits, because originalText is filled
                // from text only while it is blank.
                val oldOriginal = m.originalText.ifBlank { m.text }
                messages.add(m.copy(text = text, originalText = oldOriginal, userEdited = true))
            } else {
                messages.add(m)
            }
        }
        return current.copy(
            messages = messages,
            state = if (reRun) "thinking" else current.state,
            subtitle = if (reRun) {
                val localeContext = Localizer.appContext
                if (localeContext != null) {
                    Localizer.text(localeContext, "Đang thực hiện lại yêu cầu đã sửa...", "Re-running edited request...")
                } else {
                    "Re-running edited request..."
                }
            } else current.subtitle,
            canCancel = if (reRun) true else current.canCancel
        )
    }
}
