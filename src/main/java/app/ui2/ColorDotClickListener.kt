/*
 * Handles a tap on one color dot: gives haptic feedback, stores that dot's color in the shared
 * selection box, sets it as the crop canvas pen color, then has updateSelection refresh the dots'
 * selected state.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import app.ui2.ShapeTools.updateSelection
import kotlin.jvm.internal.Ref

internal class ColorDotClickListener(
    private val selectedColor: Ref.IntRef,
    private val color: Int,
    private val cropCanvas: Ref.ObjectRef<CropView>,
    private val colorDotViews: ArrayList<CircleIndicatorView>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (_: Throwable) {}
        selectedColor.element = color
        cropCanvas.element.penColor = selectedColor.element
        updateSelection(colorDotViews, selectedColor)
    }
}
