/*
 * Forwards a sign-in status report to the UI thread: the three reported values and the dialog's
 * views are passed to GoogleSignInUiUpdater, which runs on the activity's main thread.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class GoogleSignInStatusCallback(val activity: Activity, val dialog: Dialog, val container: Ref.ObjectRef<*>, val layout: LinearLayout, val dark: Boolean) : Lambda<Unit>(3), Function3<Boolean, Boolean?, String?, Unit> {
    override fun invoke(success: Boolean, loading: Boolean?, error: String?) {
        activity.runOnUiThread(GoogleSignInUiUpdater(dialog, activity, loading, error, container, success, layout, dark))
    }
}
