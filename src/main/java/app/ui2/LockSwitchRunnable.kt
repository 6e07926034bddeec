/*
 * Registers the device with the server on the running thread. It then hands the response, together
 * with the switch and the device list views, to LoginOrToggleTask on the UI thread.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout
import android.widget.Switch

internal class LockSwitchRunnable(
    private val activity: Activity,
    private val flag: Boolean,
    private val lockSwitch: Switch,
    private val devicesContainer: LinearLayout,
    private val locked: Boolean,
    private val devId: String,
    private val devName: String,
) : Runnable {
    override fun run() {
        // This is a blocking call, and flag is passed straight through to registerDevice.
        val resp = ApiClient.registerDevice(activity, flag)
        activity.runOnUiThread(
            LoginOrToggleTask(
                activity,
                resp,
                lockSwitch,
                devicesContainer,
                locked,
                devId,
                devName,
            )
        )
    }
}
