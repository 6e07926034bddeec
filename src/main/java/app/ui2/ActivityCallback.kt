/*
 * No-argument callback: mode 0 shows the terms of service, and any other mode shows the privacy
 * policy.
 */
package app.ui2

import android.app.Activity

class ActivityCallback(
    private val activity: Activity,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> PairingDialogs.showTermsOfService(activity)
            else -> PairingDialogs.showPrivacyPolicy(activity)
        }
    }
}
