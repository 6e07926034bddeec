package app.ui2

import java.io.File

/**
 * Points the message whose local id is [targetKey] at [patchFile] and [timestamp], with progress at least 5.
 */
class PatchFileUpdater(
    val targetKey: String,
    val patchFile: File,
    val timestamp: Long
) : (DaniUiSnapshot) -> DaniUiSnapshot {

    override fun invoke(s: DaniUiSnapshot): DaniUiSnapshot {
        // Messages with other ids pass through unchanged. With no match, the snapshot keeps the
        // same message contents.
        val uploads = s.pendingUploads.map { upload ->
            if (upload.localId == targetKey) {
                // Progress keeps the higher of the old value and 5. Status, cid and errorText are
                // cleared.
                upload.copy(localFile = patchFile, createdAtSec = timestamp.toDouble(), progressPct = maxOf(upload.progressPct, 5), status = "", cid = "", errorText = "")
            } else {
                upload
            }
        }
        return s.copy(pendingUploads = uploads)
    }
}
