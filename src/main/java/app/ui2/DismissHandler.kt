/*
 * Dismiss listener whose mode picks the action: mode 0 unregisters an OtaDialogStateListener from
 * VoiceStateStore, then runs the optional callback; other modes pass the dismissal to
 * MainActivity's full-screen video handler.
 */
package app.ui2

import android.content.DialogInterface
import android.widget.VideoView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref

class DismissHandler(
    val target: Any?,
    val arg: Any?,
    val mode: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        if (mode == 0) {
            VoiceStateStore.removeListener(target as OtaDialogStateListener)
            val cb = arg as (() -> Any?)?
            cb?.invoke()
        } else MainActivity.onFullScreenVideoDialogDismissed(target as Ref.ObjectRef<*>, arg as VideoView, di)
    }
}
