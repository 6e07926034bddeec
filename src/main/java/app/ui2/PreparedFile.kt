/*
 * Bundles a temporary file with its name, size in bytes and MIME type.
 */
package app.ui2

import java.io.File

data class PreparedFile(val tempFile: File, val fileName: String, val sizeBytes: Long, val mime: String)
