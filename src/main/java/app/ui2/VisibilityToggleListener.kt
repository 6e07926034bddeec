/*
 * Handles a tap on the eye button of a paired PC row. It flips the shared visibility flag and
 * redraws the eye icon in a color chosen by theme and state. It then shows the name and short
 * endpoint either in full or masked through Labels.PairedPcLabels.
 */
package app.ui2

import android.graphics.Color
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cysarel.MainActivity
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

class VisibilityToggleListener(
    private val visibleRef: Ref.BooleanRef,
    private val eyeIcon: ImageView,
    private val activity: MainActivity,
    private val nameRow: LinearLayout,
    private val name: String,
    private val endpointRow: LinearLayout,
    private val endpointShort: String,
    private val darkTheme: Boolean
) : View.OnClickListener {
    override fun onClick(v: View) {
        try {
            // Haptic failures are swallowed so the toggle still happens.
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (_: Throwable) {
        }
        visibleRef.element = !visibleRef.element
        val type = if (visibleRef.element) IconType.EYE else IconType.EYE_OFF
        val color = if (darkTheme) {
            if (visibleRef.element) Color.parseColor("#F4EFF1") else Color.parseColor("#B0A8AC")
        } else {
            if (visibleRef.element) Color.parseColor("#0F172A") else Color.parseColor("#64748B")
        }
        // At density 2.0 the icon is 33 px (16.5 × 2) with a 3.6 px stroke, and both values are
        // floored at 1.
        val sizePx = (16.5f * activity.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        val strokePx = (1.8f * activity.resources.displayMetrics.density).coerceAtLeast(1.0f)
        eyeIcon.setImageDrawable(IconDrawable(type, color, sizePx, strokePx))

        // Full values while visible, masked ones otherwise
        nameRow.findViewWithTag<TextView>("pcNameTv")?.text = if (visibleRef.element) name else Labels.PairedPcLabels.maskName(name)
        // If a row lacks the tagged TextView, the lookup returns null and that row's text stays
        // unchanged.
        endpointRow.findViewWithTag<TextView>("pcEndpointTv")?.text = if (visibleRef.element) endpointShort else Labels.PairedPcLabels.maskEndpoint(endpointShort)
    }
}
