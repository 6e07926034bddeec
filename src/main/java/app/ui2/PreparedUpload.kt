package app.ui2

import java.io.File

/**
 * A video checked before sending. [tierLimitBytes] is the file's size when it is over the plan's
 * limit [limitExceededBytes], else 0; [scratchFile] is a temporary copy to delete afterwards.
 */
class PreparedUpload(
    val file: File,
    val mime: String,
    val scratchFile: File?,
    val tierLimitBytes: Long,
    val limitExceededBytes: Long,
)
