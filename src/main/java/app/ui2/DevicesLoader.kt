/*
 * Loads the device list in two stages on one Runnable type. Stage 0 fetches the device list from
 * the API and posts a DeviceListTask to the UI thread. Stage 1 redraws the list through
 * loadDeviceList, but only while the activity is still alive.
 */
package app.ui2

import android.app.Activity
import android.widget.LinearLayout
import app.ui2.PairingDialogs.loadDeviceList

internal class DevicesLoader private constructor(
    private val activity: Activity,
    private val devicesContainer: LinearLayout,
    private val devId: String,
    private val devName: String,
    private val locked: Boolean,
    private val stage: Int,
) : Runnable {
    /**
     * The argument order devId, devName, locked selects stage 0, the fetch.
     */
    constructor(
        activity: Activity,
        devicesContainer: LinearLayout,
        devId: String,
        devName: String,
        locked: Boolean,
    ) : this(activity, devicesContainer, devId, devName, locked, stage = 0)

    /**
     * The argument order locked, devId, devName selects stage 1, the redraw; the two overloads
     * differ only in parameter order.
     */
    constructor(
        activity: Activity,
        devicesContainer: LinearLayout,
        locked: Boolean,
        devId: String,
        devName: String,
    ) : this(activity, devicesContainer, devId, devName, locked, stage = 1)

    override fun run() {
        when (stage) {
            0 -> {
                // This request runs on the calling thread and waits for its answer. Remote
                // settings are applied only when the response reports ok, but the response is
                // passed on either way.
                val resp = ApiClient.request(activity, "GET", "/api/devices", null)
                if (resp.optBoolean("ok", false)) {
                    PairingStore.applyRemoteSettings(activity, resp)
                }
                activity.runOnUiThread(
                    DeviceListTask(
                        activity, devicesContainer, resp, devId, devName, locked, 1,
                    )
                )
            }

            else -> {
                // Skips the redraw if the activity was closed while this task waited in the queue.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    loadDeviceList(activity, devicesContainer, devId, devName, locked)
                }
            }
        }
    }
}
