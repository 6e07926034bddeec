package app.ui2

import android.content.Context

/** Sends one boolean setting through ApiClient.pushSettings;
 *  mode picks which argument carries it. */
class ToggleSettingAction(
    private val context: Context,
    private val mode: Int,
    private val enabled: Boolean
) : () -> Unit {

    override fun invoke() {
        // Each mode puts enabled into a different argument position and passes its own trailing
        // number. Any mode other than 0, 1 or 2 takes the last branch.
        when (mode) {
            0 -> ApiClient.pushSettings(
                context, null, enabled, null, null, null, null, null, null, 1014
            )
            1 -> ApiClient.pushSettings(
                context, null, null, null, null, null, enabled, null, null, 894
            )
            2 -> ApiClient.pushSettings(
                context, null, null, null, enabled, null, null, null, null, 990
            )
            else -> ApiClient.pushSettings(
                context, null, null, null, null, enabled, null, null, null, 958
            )
        }
    }
}
