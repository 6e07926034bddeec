/*
 * Accepts files by mode. Mode 0 keeps regular files not ending in .tmp or .part. Any other mode
 * keeps only chat_cache_*.json files.
 */
package app.ui2

import java.io.File
import java.io.FileFilter

internal class CacheFileFilter(private val mode: Int) : FileFilter {
    override fun accept(f: File): Boolean =
        when (mode) {
            0 -> f.isFile && !f.name.endsWith(".tmp") && !f.name.endsWith(".part")
            else -> f.isFile && f.name.startsWith("chat_cache_") && f.name.endsWith(".json")
        }
}
