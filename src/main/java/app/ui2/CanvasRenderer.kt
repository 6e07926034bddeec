package app.ui2

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** A plain view that a (Canvas) callback (StateTransform variant 5) draws through. */
class CanvasRenderer(context: Context) : View(context) {
    companion object {
        @JvmStatic
        fun draw(renderer: CanvasRenderer, canvas: Canvas) = renderer.draw(canvas)
    }
}
