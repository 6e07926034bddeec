/*
 * Paints a vertical two-colour gradient over its whole bounds, then a thin line down the right
 * edge. Colours depend on drawer.isDark and are read when the drawable is built or the gradient is
 * remade. The gradient shader is cached on fillPaint and remade only when the bounds height
 * changes. Alpha and colour-filter changes go to both paints.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

class GradientStrokeDrawable(val drawer: SessionDrawer) : Drawable() {
    val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    val strokePaint: Paint
    /**
     * Height the cached shader was built for; -1 means no shader yet, so the first draw with a
     * positive height builds one.
     */
    var lastHeight: Int = -1

    init {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        // The line is at least one pixel wide even on low-density screens.
        paint.strokeWidth = Math.max(1.0f, drawer.density)
        paint.color = if (drawer.isDark) 574143992 else 336533290
        strokePaint = paint
    }

    /** The line's own alpha, which the drawable's alpha scales. */
    private val strokeAlpha: Int = strokePaint.alpha

    override fun draw(canvas: Canvas) {
        val bounds: Rect = getBounds()
        val width = bounds.width()
        val height = bounds.height()
        // Empty or inverted bounds draw nothing and leave the cached shader untouched.
        if (width > 0 && height > 0) {
            val fill = fillPaint
            // The gradient runs from bounds.top to bounds.bottom, and it is remade only when the
            // height differs from the cached one.
            if (height != lastHeight) {
                lastHeight = height
                val dark = drawer.isDark
                val gradient = LinearGradient(
                    0.toFloat(), bounds.top.toFloat(), 0.toFloat(), bounds.bottom.toFloat(),
                    if (dark) -99938796 else -50331649,
                    if (dark) -66648051 else -50791684,
                    Shader.TileMode.CLAMP
                )
                fill.setShader(gradient)
            }
            canvas.drawRect(bounds, fill)
            val right = bounds.right.toFloat()
            val stroke = strokePaint
            // The line is moved in by half its width so the whole stroke falls inside the bounds;
            // with right 100 and width 3 it is centred at 98.5 and covers 97 to 100.
            val x = right - stroke.strokeWidth * 0.5f
            canvas.drawLine(x, bounds.top.toFloat(), x, bounds.bottom.toFloat(), stroke)
        }
    }

    override fun getOpacity(): Int {
        // Reports a translucent drawable, because both paints may carry alpha.
        return -3
    }

    /**
     * Alpha and the colour filter are applied to both paints so the fill and the line stay in
     * step; the line keeps its translucency.
     */
    override fun setAlpha(alpha: Int) {
        fillPaint.setAlpha(alpha)
        // Scales the line's own alpha rather than replacing it; a line alpha of 200 with a
        // drawable alpha of 128 gives 200 * 128 / 255 = 100.
        strokePaint.setAlpha(strokeAlpha * alpha / 255)
    }

    override fun setColorFilter(filter: ColorFilter?) {
        fillPaint.setColorFilter(filter)
        strokePaint.setColorFilter(filter)
    }
}
