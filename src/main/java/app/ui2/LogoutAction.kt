/*
 * Starts a mode 0 SessionUiRunnable on a new thread, so the logout request and preference clearing
 * run off the calling thread.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout

import kotlin.jvm.internal.Ref

class LogoutAction(val activity: Activity, val rootLayout: LinearLayout, val liveMsgView: Ref.ObjectRef<Any?>, val flag: Boolean) : () -> Unit {
  override fun invoke() {
    val runnable = SessionUiRunnable(activity, rootLayout, liveMsgView, flag, 0)
    val thread = Thread(runnable)
    thread.start()
  }
}
