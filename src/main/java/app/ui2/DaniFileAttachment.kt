/*
 * Holds one attached file's id, name, size and MIME type.
 */
package app.ui2

data class DaniFileAttachment(
    val fileId: String,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
)
