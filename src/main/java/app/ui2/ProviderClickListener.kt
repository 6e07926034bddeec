package app.ui2

import android.app.Activity
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Click item nhà cung cấp API: lưu provider mới + điền model mặc định nếu hộp chưa đổi tay, rồi render lại form.
class ProviderClickListener(
    private val stateRef: Ref.BooleanRef,
    private val providerRef: Ref.ObjectRef<String>,
    private val providerId: String,
    private val activity: Activity,
    private val input: EditText,
    private val onDone: (() -> Unit)?,
    private val selectedRef: Ref.ObjectRef<*>,
    private val flag: Boolean,
    private val statusText: TextView,
    private val summaryText: TextView,
    private val container: LinearLayout,
    private val cache: LinkedHashMap<*, *>,
    private val hintText: TextView,
    private val inputField: EditText,
) : View.OnClickListener {
    override fun onClick(view: View) {
        stateRef.element = true
        try {
            // A haptic failure is swallowed so the provider switch still happens.
            view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (th: Throwable) {
        }
        // Read the old provider's default before providerRef is overwritten. Reading it afterwards
        // would return the new provider's default, and the reset check below would compare against
        // the wrong value.
        val oldDefault = PairingStore.defaultModelForProvider(providerRef.element as String?)
        providerRef.element = providerId
        PairingStore.setDaniApiProvider(activity, providerId)
        // Null text becomes an empty string, so the comparison below never sees null.
        val typedModel = input.text?.toString()?.trim().orEmpty()
        // Switching provider would carry "the model you typed earlier" over to the new
        // provider. If the box still holds the default for the OLD provider, reset
        // it to the default for the NEW provider before re-rendering the form.
        if (typedModel == oldDefault) {
            input.setText(PairingStore.defaultModelForProvider(providerId))
        }
        PairingDialogs.applyApiFormStyle(
            selectedRef, flag, statusText, summaryText, container,
            cache, providerRef, activity, hintText, inputField, input
        )
        // onDone runs last, after the provider is saved and the form has been rendered again.
        onDone?.invoke()
    }
}
