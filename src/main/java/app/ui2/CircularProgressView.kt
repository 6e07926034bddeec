/*
 * Draws a round progress badge: a filled disc, a full-circle track, a clockwise arc starting at
 * the top whose length follows a 0–100 percent value, and a centred label. Each onDraw moves
 * displayedProgress toward targetProgress by an amount based on the time since the previous frame,
 * then asks for another frame until the two are close. lastFrameMs carries that timing from one
 * frame to the next and is reset to 0 when the animation stops. In the error state the ring is
 * drawn full and the label is "!".
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class CircularProgressView(activity: MainActivity) : View(activity) {
    /**
     * Percent value the ring should reach; drawing clamps it to 0–100. Assigning it does not
     * redraw the view; the animation starts only at the next onDraw.
     */
    @JvmField var targetProgress = 0f

    @JvmField var displayedProgress = 0f

    @JvmField var isError = false

    /**
     * Uptime of the previous animated frame, or 0 when no animation is running, so the next frame
     * uses a default delta.
     */
    @JvmField var lastFrameMs = 0L

    @JvmField val density = resources.displayMetrics.density

    @JvmField val arcBounds = RectF()

    @JvmField val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#8A120C0F")
    }

    @JvmField val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3.1f * density
        color = Color.parseColor("#36FFDEC6")
    }

    @JvmField val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = density * 3.3f
        color = Color.parseColor("#FB9E58")
    }

    @JvmField val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11.6f, resources.displayMetrics)
        color = Color.parseColor("#FAF5F2")
    }

    public override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) {
            return
        }
        val now = SystemClock.uptimeMillis()
        val last = lastFrameMs
        // Frame delta in seconds, clamped so a long pause does not jump the animation.
        val dt = if (last > 0L) (now - last).coerceIn(1L, 64L) / 1000.0f else 0.016f
        lastFrameMs = now
        if (!isError) {
            val target = targetProgress
            val gap = target - displayedProgress
            // Only upward gaps above 0.12 animate; a target at or below the shown value snaps at
            // once. Example at dt 0.016 with gap 50: min(1, 0.224) * 50 = 11.2 beats the floor 28
            // * 0.016 = 0.448. With gap 1 the floor 0.448 wins, so the end of the animation does
            // not crawl.
            if (gap > 0.12f) {
                val step = max(min(1.0f, 14.0f * dt) * gap, dt * 28.0f)
                displayedProgress = min(targetProgress, displayedProgress + step)
                if (isShown) {
                    // Frames keep coming only while the view is shown; a hidden view stops until
                    // it is redrawn.
                    postInvalidateOnAnimation()
                }
            } else {
                displayedProgress = target
                lastFrameMs = 0L
            }
        } else {
            displayedProgress = 100.0f
            lastFrameMs = 0L
        }
        val cx = w * 0.5f
        val cy = h * 0.5f
        val inset = density * 3.2f
        // Keeps the stroke inside the view and never lets the radius drop below 4 pixels on tiny
        // views.
        val radius = (min(w, h) * 0.5f - inset).coerceAtLeast(4.0f)
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius)
        canvas.drawCircle(cx, cy, radius, fillPaint)
        canvas.drawOval(arcBounds, trackPaint)
        // 100 percent maps to 3.6 * 100 = 360 degrees, a full circle.
        val sweep = displayedProgress.coerceIn(0.0f, 100.0f) * 3.6f
        // Arcs of 0.5 degree or less are skipped, so a near-zero value draws no round-capped stub.
        if (sweep > 0.5f) {
            canvas.drawArc(arcBounds, -90.0f, sweep, false, arcPaint)
        }
        val label = if (isError) "!" else displayedProgress.roundToInt().coerceIn(0, 100).toString() + "%"
        val fontMetrics = textPaint.fontMetrics
        // Ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (fontMetrics.ascent + fontMetrics.descent) * 0.5f, textPaint)
    }
}
