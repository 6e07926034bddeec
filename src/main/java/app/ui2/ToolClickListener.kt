/*
 * A click listener whose payload is read by mode: 0 rotates the crop editor a quarter turn, 1
 * invokes a lambda, and other modes invoke a MenuActionDialog.
 */
package app.ui2

import android.view.HapticFeedbackConstants
import android.view.View
import java.io.Serializable
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class ToolClickListener(
    private val payload: Serializable,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                val canvasRef = payload as Ref.ObjectRef<*>
                try { v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP) } catch (e: Throwable) { /* ignored */ }
                val canvas = canvasRef.element as CropView
                // The edges are copied first because cropRect is changed in place.
                val oldRect = canvas.cropRect
                val left = oldRect.left
                val top = oldRect.top
                val right = oldRect.right
                val bottom = oldRect.bottom
                // A point (x, y) maps to (1 - y, x), a clockwise turn. For example, the rect 0.1,
                // 0.2, 0.6, 0.9 becomes 0.1, 0.1, 0.8, 0.6. The clamps keep left and top at most
                // 0.95, and right and bottom at least 0.05.
                canvas.rotationDegrees = (canvas.rotationDegrees + 90) % 360
                (canvas.cropRect).set(
                    (1f - bottom).coerceIn(0f, 0.95f),
                    left.coerceIn(0f, 0.95f),
                    (1f - top).coerceIn(0.05f, 1f),
                    right.coerceIn(0.05f, 1f)
                )
                val strokes = canvas.strokes
                if (strokes.isNotEmpty()) {
                    // Each stroke is replaced by a new MarkupItem whose points use the same
                    // mapping, so the markup turns with the image.
                    for (i in 0 until strokes.size) {
                        val stroke = strokes[i]
                        val rotatedPoints = ArrayList<NormPoint>(stroke.points.size)
                        for (pt in stroke.points) {
                            rotatedPoints.add(NormPoint((1f - pt.y).coerceIn(0f, 1f), pt.x.coerceIn(0f, 1f)))
                        }
                        strokes[i] = MarkupItem(stroke.tool, stroke.color, rotatedPoints)
                    }
                }
                canvas.invalidate()
            }
            1 -> {
                val action = payload as () -> Any?
                action.invoke()
            }
            else -> {
                val dialogActionElement = payload as MenuActionDialog
                dialogActionElement.invoke()
            }
        }
    }
}
