/*
 * Sets up OtaApkProvider and checks it through the app's content resolver. A file written into the
 * chat files folder must come back with its type, display name, size and contents. A file written
 * straight into the cache folder must stay unreachable. A query and a read-mode open of a path
 * that climbs out of the chat folder both fail, and so does a write-mode open of the served file.
 */
package com.cysarel

import android.net.Uri
import android.provider.OpenableColumns
import app.ui2.Localizer
import app.ui2.MediaCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The provider hands a chat file to other apps and keeps everything else out. */
@RunWith(RobolectricTestRunner::class)
class OtaApkProviderTest {
    @Test
    fun chatFileIsServedAndAPathOutsideIsRefused() {
        val app = RuntimeEnvironment.getApplication()
        // After setup the application is expected in Localizer.appContext.
        Robolectric.setupContentProvider(OtaApkProvider::class.java, OtaApkProvider.AUTHORITY)
        assertEquals(app, Localizer.appContext)
        File(MediaCache.getChatFilesDir(app), "Report.PDF").writeText("quarterly numbers")
        File(app.cacheDir, "secret.txt").writeText("not for other apps")
        val resolver = app.contentResolver
        val uri = Uri.parse("content://${OtaApkProvider.AUTHORITY}/chat_file/Report.PDF")

        // The upper-case ".PDF" extension still maps to application/pdf.
        assertEquals("application/pdf", resolver.getType(uri))
        resolver.query(uri, null, null, null, null)!!.use { c ->
            c.moveToFirst()
            assertEquals("Report.PDF", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            // 17 is the byte length of "quarterly numbers": 9 letters, a space and 7 letters.
            assertEquals(17L, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertEquals("quarterly numbers", resolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })

        // A name that climbs out of the chat folder, and a write to a chat file, are refused.
        val outside = Uri.parse("content://${OtaApkProvider.AUTHORITY}/chat_file/..%2Fsecret.txt")
        // %2F is an encoded slash, so the last segment decodes to ../secret.txt. The query answers
        // null.
        assertNull(resolver.query(outside, null, null, null, null))
        // runCatching turns a thrown exception into null, so both a refusal by throwing and a null
        // result pass.
        assertNull(runCatching { resolver.openFileDescriptor(outside, "r") }.getOrNull())
        assertNull(runCatching { resolver.openFileDescriptor(uri, "w") }.getOrNull())
    }
}
