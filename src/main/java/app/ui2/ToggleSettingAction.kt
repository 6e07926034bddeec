package app.ui2

import android.content.Context

/** Sends one boolean setting through ApiClient.saveSettings;
 *  mode picks which argument carries it. */
class ToggleSettingAction(
    private val context: Context,
    private val mode: Int,
    private val enabled: Boolean
) : () -> Unit {

    override fun invoke() {
        // Each mode puts enabled into a different argument position: 0 play on PC, 1 play on
        // phone, 2 passive hotword, any other mode narrate IDE tasks.
        when (mode) {
            0 -> ApiClient.saveSettings(
                context, null, enabled, null, null, null, null, null, null
            )
            1 -> ApiClient.saveSettings(
                context, null, null, null, null, null, enabled, null, null
            )
            2 -> ApiClient.saveSettings(
                context, null, null, null, enabled, null, null, null, null
            )
            else -> ApiClient.saveSettings(
                context, null, null, null, null, enabled, null, null, null
            )
        }
    }
}
