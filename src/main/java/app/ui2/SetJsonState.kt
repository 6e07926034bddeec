/*
 * Returns a snapshot copy that records only whether a payload exists and sets the preview to
 * fallbackText or to an empty string.
 */
package app.ui2

import org.json.JSONObject

internal class SetJsonState(
    private val payload: JSONObject?,
    private val useFallback: Boolean,
    private val fallbackText: String,
) : (DaniUiSnapshot) -> DaniUiSnapshot {
    override fun invoke(prev: DaniUiSnapshot): DaniUiSnapshot = prev.copy(
        hasRichPayload = payload != null,
        assistantPreview = if (useFallback) fallbackText else "",
    )
}
