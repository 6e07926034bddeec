/*
 * Handles the Device Lock switch. A tier other than premium gets the switch set back to the saved
 * lock state and a localized toast. A premium change goes to LockSwitchRunnable on a new thread.
 */
package app.ui2

import android.app.Activity
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

/** Toggle Device Lock: gói không phải premium thì trả switch về trạng thái đã lưu và báo;
 *  ngược lại chạy LockSwitchRunnable trên background thread. */
class DeviceLockSwitchListener(
    private val activity: Activity,
    private val toggle: Switch,
    private val container: LinearLayout,
    private val lockEnabled: Boolean,
    private val deviceId: String,
    private val deviceName: String,
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
            // Any tier that is not exactly "premium" is refused, including a null tier.
            if (PairingStore.getSubscriptionTier(activity) != "premium") {
                // Shows the stored state instead of the tapped value. If this changes the switch,
                // the listener runs again and sets the same value, so it stops there.
                toggle.isChecked = PairingStore.isDeviceLocked(activity)
                Toast.makeText(
                    activity,
                    Localizer.localized(
                        activity,
                        "Tính năng Khóa thiết bị chỉ dành cho gói Premium.",
                        "Device Lock requires a Premium plan."
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // The checked value goes to LockSwitchRunnable, which runs off the main thread;
            // nothing is saved here.
            Thread(
                LockSwitchRunnable(
                    activity, checked, toggle, container, lockEnabled, deviceId, deviceName
                )
            ).start()
        }
}
