/*
 * Serves three crop-editor buttons, chosen by mode: 0 removes the last stroke, 1 clears all
 * strokes, and any other value resets rotation, crop rectangle and drawing state. Every path ends
 * with ShapeTools.updateUndoState so the undo and clear buttons follow the stroke list. The undo
 * path does this only when a stroke existed.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import kotlin.jvm.internal.Ref

class CropActionListener(
    private val cropCanvas: Ref.ObjectRef<*>,
    private val btnUndo: Ref.ObjectRef<*>,
    private val btnClearStrokes: Ref.ObjectRef<*>,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val canvasElement = cropCanvas.element as CropView
                // An empty list skips the haptic tap and the state update entirely.
                if (!canvasElement.strokes.isEmpty()) {
                    try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (ignored: Throwable) {}
                    val canvasInner = cropCanvas.element as CropView
                    if (!canvasInner.strokes.isEmpty()) {
                        canvasInner.strokes.removeAt(canvasInner.strokes.lastIndex)
                        canvasInner.invalidate()
                    }
                    ShapeTools.updateUndoState(cropCanvas, btnUndo, btnClearStrokes)
                }
            }
            1 -> {
                try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (ignored: Throwable) {}
                val canvasElement = cropCanvas.element as CropView
                if (canvasElement.strokes.isNotEmpty()) {
                    canvasElement.strokes.clear()
                    canvasElement.invalidate()
                }
                ShapeTools.updateUndoState(cropCanvas, btnUndo, btnClearStrokes)
            }
            else -> {
                try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (ignored: Throwable) {}
                val canvasElement = cropCanvas.element as CropView
                canvasElement.rotationDegrees = 0
                // The crop rectangle returns to the full 0..1 range on both axes.
                canvasElement.cropRect.set(0f, 0f, 1f, 1f)
                canvasElement.strokes.clear()
                // A stroke still being drawn is discarded too, so nothing from before the reset is
                // added afterwards.
                canvasElement.pendingPoints.clear()
                canvasElement.drawing = false
                canvasElement.invalidate()
                ShapeTools.updateUndoState(cropCanvas, btnUndo, btnClearStrokes)
            }
        }
    }
}
