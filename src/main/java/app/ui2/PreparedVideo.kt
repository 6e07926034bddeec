/*
 * Bundles a temporary video file with its MIME type, duration in seconds, optional thumbnail bytes
 * and preview bitmap.
 */
package app.ui2

import android.graphics.Bitmap

import java.io.File

data class PreparedVideo(val tempFile: File, val mime: String, val durationSec: Int, val thumbJpegBytes: ByteArray?, val previewBitmap: Bitmap?)
