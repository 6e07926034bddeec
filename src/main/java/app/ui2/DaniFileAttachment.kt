package app.ui2

/**
 * Data class, so attachments with equal fields compare equal.
 */
data class DaniFileAttachment(
    val id: String,
    val name: String,
    val size: Long,
    val mime: String,
)
