/*
 * Click handler for one PayPal amount chip. It gives a keyboard-tap haptic, stores this chip's
 * amount in the shared selectedUsd ref, and then has PairingDialogs restyle every chip and the
 * donate button.
 */
package app.ui2

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class PaypalAmountClickListener(
    val selectedUsd: Ref.IntRef,
    val amount: Int,
    val chips: kotlin.collections.LinkedHashMap<String, TextView>,
    val enabled: Boolean,
    val donateButton: TextView,
    val activity: Activity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Haptic failures are swallowed so that the selection still happens.
        try { view?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (_: Throwable) {}
        selectedUsd.element = amount
        PairingDialogs.styleDonateOptions(chips, selectedUsd, enabled, donateButton, activity)
    }
}
