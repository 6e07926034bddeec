/*
 * Serves two kinds of content URIs under one authority: files from the chat files directory, which
 * open read-only, and JPEG files in the cache's camera_captures folder, which can also be opened
 * for writing. Each URI must have exactly two path segments, a kind and a file name, and
 * isChatFileUri and isCaptureUri tell the kinds apart. resolveSafeFile turns the name into a real
 * file only if it stays inside the matching root. query, getType and openFile all route through
 * these checks, while insert, update and delete change nothing.
 */
package com.cysarel

import app.ui2.Localizer
import app.ui2.MediaCache
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Provider rieng cho app: phuc vu file chat (chi doc) va anh chup camera
 * (.jpg/.jpeg trong cache/camera_captures, cho phep ghi).
 */
class OtaApkProvider : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.cysarel.fileprovider"
        private const val PATH_CHAT_FILE = "chat_file"
        private const val PATH_CAPTURE = "capture"
        private const val MIME_JPEG = "image/jpeg"
    }

    /**
     * Matches only the exact shape chat_file/<name>, so a URI with a third segment such as
     * chat_file/a/b is rejected here and everywhere else.
     */
    private fun isChatFileUri(uri: Uri): Boolean {
        val segments = uri.pathSegments ?: return false
        return segments.size == 2 && segments[0] == PATH_CHAT_FILE
    }

    private fun isCaptureUri(uri: Uri): Boolean {
        val segments = uri.pathSegments ?: return false
        return segments.size == 2 && segments[0] == PATH_CAPTURE
    }

    override fun onCreate(): Boolean {
        // Sets the shared Localizer context here because a provider is created when the process
        // starts, before any activity of the process runs.
        context?.applicationContext?.let { Localizer.appContext = it }
        return true
    }

    private fun resolveSafeFile(uri: Uri, allowCreate: Boolean = false): File? {
        val ctx = context ?: return null
        // Names containing '..' or a path separator are refused outright; the canonical-path
        // prefix checks below then catch anything that still resolves outside the root, such as a
        // symlink.
        val fileName = uri.pathSegments?.getOrNull(1)?.takeIf {
            !it.contains("..") && !it.contains("/") && !it.contains("\\")
        } ?: return null
        return if (isChatFileUri(uri)) {
            val chatRoot = MediaCache.getChatFilesDir(ctx).canonicalFile
            val f = File(chatRoot, fileName).canonicalFile
            if (!f.path.startsWith(chatRoot.path)) return null
            if (f.exists() && f.isFile) f else null
        } else if (isCaptureUri(uri)) {
            if (!fileName.endsWith(".jpg", true) && !fileName.endsWith(".jpeg", true)) return null
            val root = File(ctx.cacheDir, "camera_captures")
            // The capture folder is created on demand so that the first camera write has a parent
            // directory.
            root.mkdirs()
            val canonicalRoot = root.canonicalFile
            val file = File(canonicalRoot, fileName).canonicalFile
            if (!file.path.startsWith(canonicalRoot.path)) return null
            // Only a writable open creates an empty file. A failed creation is swallowed, and the
            // exists check below then returns null.
            if (allowCreate && !file.exists()) {
                runCatching {
                    file.parentFile?.mkdirs()
                    file.createNewFile()
                }
            }
            if (file.exists() && file.isFile) file else null
        } else {
            null
        }
    }

    override fun getType(uri: Uri): String? {
        if (isCaptureUri(uri)) return MIME_JPEG
        if (!isChatFileUri(uri)) return null
        // For chat_file/report.PDF the extension becomes pdf. A name without a dot yields an empty
        // string and falls back to octet-stream.
        val ext = uri.pathSegments?.getOrNull(1)?.substringAfterLast('.', "").orEmpty().lowercase()
        if (ext.isEmpty()) return "application/octet-stream"
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        val file = resolveSafeFile(uri) ?: return null
        // With no projection the cursor offers the two columns that file pickers read. Requested
        // columns it does not know stay null in the single row.
        val cols = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols, 1)
        val row = arrayOfNulls<Any>(cols.size)
        cols.forEachIndexed { i, col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> row[i] = file.name
                OpenableColumns.SIZE -> row[i] = file.length()
            }
        }
        cursor.addRow(row)
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        return if (isChatFileUri(uri)) {
            // Any mode containing w, such as w, wt or rw, is refused for chat files.
            if (mode.contains('w', ignoreCase = true)) return null
            val file = resolveSafeFile(uri) ?: return null
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        } else if (isCaptureUri(uri)) {
            val writable = mode.contains('w', ignoreCase = true)
            val file = resolveSafeFile(uri, allowCreate = writable) ?: return null
            val parcelMode = when {
                // Exactly rw maps to read-write plus create. Other write modes like w or wt go
                // through parseMode, and anything else opens read-only.
                mode.equals("rw", ignoreCase = true) ->
                    ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE
                writable -> ParcelFileDescriptor.parseMode(mode)
                else -> ParcelFileDescriptor.MODE_READ_ONLY
            }
            ParcelFileDescriptor.open(file, parcelMode)
        } else {
            null
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
