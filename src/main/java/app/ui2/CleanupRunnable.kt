/*
 * Runs one of two cleanups on a shared Ref: kind 0 deletes each existing file in the referenced
 * list, and any other kind cancels the referenced media3 Transformer if one is set. Errors are
 * swallowed, and in kind 0 this happens per file.
 */
package app.ui2

import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.jvm.internal.Ref

class CleanupRunnable(
    private val target: Ref.ObjectRef<*>,
    private val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                for (tmp in target.element as List<File>) {
                    try {
                        if (tmp.exists()) tmp.delete()
                    } catch (_: Throwable) {}
                }
            }
            else -> {
                try {
                    val transformer = target.element as Transformer?
                    transformer?.cancel()
                } catch (_: Throwable) {}
            }
        }
    }
}
