/*
 * Draws a fixed-size round logo: four colored stroke arcs on one circle and a horizontal bar from
 * the center to the right. onMeasure ignores the parent's specs and reports size by size pixels.
 * onDraw scales everything from the smaller side of the view.
 */
package app.ui2

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class GoogleLogoView(
    activity: Activity,
    private val size: Int,
) : View(activity) {
    private val arcPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    private val linePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
        color = Color.parseColor("#4285F4")
    }
    private val arcBounds = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing uses the smaller side so the mark stays round and centered in a non-square view;
        // a zero-sized view draws nothing.
        val drawSize = min(width, height).toFloat()
        if (drawSize <= 0f) return
        val cx = width * 0.5f
        val cy = height * 0.5f
        // Example: for a 100 px view the stroke is 19 and the radius 38, so the outer edge sits
        // 47.5 px from the center and stays inside the 50 px half-width.
        val strokeWidth = drawSize * 0.19f
        val radius = drawSize * 0.38f
        arcPaint.strokeWidth = strokeWidth
        linePaint.strokeWidth = strokeWidth
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)

        arcPaint.color = Color.parseColor("#EA4335")
        // Android arc angles run clockwise from the positive x-axis. These four sweeps cover about
        // 214–322, 140–216, 40–142 and −6–42 degrees, leaving the upper right open.
        canvas.drawArc(arcBounds, 214f, 108f, false, arcPaint)
        arcPaint.color = Color.parseColor("#FBBC05")
        canvas.drawArc(arcBounds, 140f, 76f, false, arcPaint)
        arcPaint.color = Color.parseColor("#34A853")
        canvas.drawArc(arcBounds, 40f, 102f, false, arcPaint)
        arcPaint.color = Color.parseColor("#4285F4")
        canvas.drawArc(arcBounds, -6f, 48f, false, arcPaint)

        // The bar runs from the center to radius plus 0.46 of a stroke, 38 + 8.74 = 46.74 px in
        // the 100 px example, just inside the arc's outer edge.
        canvas.drawLine(cx, cy, cx + radius + strokeWidth * 0.46f, cy, linePaint)
    }
}
