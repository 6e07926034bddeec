package app.ui2

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** A plain view that a (Canvas) callback (StateTransform variant 5) draws through. */
class CanvasRenderer(context: Context) : View(context) {
    /** It takes the size of what it draws behind and asks for none of its own. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))

    companion object {
        @JvmStatic
        fun draw(renderer: CanvasRenderer, canvas: Canvas) = renderer.draw(canvas)
    }
}
