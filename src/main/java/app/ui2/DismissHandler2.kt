/*
 * Dialog dismiss listener whose action depends on type: 0 releases the camera held in a reference,
 * 1 runs a DismissCallback, and any other value invokes a ResetAction.
 */
package app.ui2

import android.content.DialogInterface
import android.hardware.Camera
import kotlin.jvm.internal.Ref
import java.io.Serializable

class DismissHandler2(private val ctx: Serializable, private val type: Int) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        when (type) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val camera = ctx as Ref.ObjectRef<Camera?>
                try {
                    camera.element?.setPreviewCallback(null)
                    camera.element?.stopPreview()
                    camera.element?.release()
                } catch (ignored: Throwable) {}
                // The reference is cleared even when release threw, so it never keeps a released
                // camera.
                camera.element = null
            }
            1 -> (ctx as DismissCallback).callback.invoke()
            else -> (ctx as ResetAction).invoke()
        }
    }
}
