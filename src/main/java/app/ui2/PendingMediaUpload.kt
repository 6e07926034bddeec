package app.ui2

import android.graphics.Bitmap
import java.io.File

/** State of a media upload that has not finished yet. */
data class PendingMediaUpload(
    val localId: String,
    val createdAtSec: Double,
    val isVideo: Boolean,
    val previewBitmap: Bitmap? = null,   // single preview bitmap
    val previewBitmaps: List<Bitmap> = emptyList(),
    val localVideoFile: File? = null,    // local video file
    val captionText: String,
    val totalBytes: Long,
    val progressPct: Int = 0,
    val status: String = "uploading",
    val cid: String,
    val errorText: String = "",
    val serverMsgId: Int = 0,
    val serverImageId: String = "",
    val serverImageIds: List<String> = emptyList(),
    val serverVideoId: String = "",
    val replyToId: Int,
    val replyToSender: String,
    val replyToText: String,
    val replyToIsIde: Boolean,
    val isFile: Boolean = false,
    val fileName: String = "",
    val fileMime: String = "",
    val localFile: File? = null,
    val serverFileId: String = ""
)
