/*
 * Paints one of 35 line-art icons, chosen by the ordinal of its icon type, by hand onto a canvas,
 * with each shape given as points on a 24-unit square grid. draw measures the bounds, or the fixed
 * size when the bounds are empty, and takes the shorter side as the grid's pixel extent. Local
 * helpers map grid points to canvas pixels, and each branch builds lines, arcs, rounded rectangles
 * and paths with three shared paints. setAlpha and setColorFilter push their changes to all three
 * paints and invalidate. Any ordinal above 34 falls into the empty else branch and draws nothing,
 * and reordering the enum changes which shape each type gets.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.ui.ViewHelpers
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Icon drawable painted directly on the canvas from coordinates on a 24x24 grid. */
class IconDrawable(
    private val iconType: IconType,
    color: Int,
    private val size: Int,
    private val strokeWidth: Float
) : Drawable() {

    /**
     * Alpha of the constructor color, kept as a ceiling that setAlpha scales down rather than
     * replaces.
     */
    private val baseAlpha = Color.alpha(color)
    /**
     * The same color with alpha forced to 255; setAlpha takes only its low 24 RGB bits when it
     * composes the new paint color.
     */
    private val rgbColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color))
    /**
     * Last alpha passed to setAlpha, clamped to 0..255. It starts at 255, which matches the
     * paints' initial color: that color already carries baseAlpha unscaled.
     */
    private var currentAlpha = 255

    /**
     * Outline paint used by most shapes; round caps and joins keep the ends of open paths and
     * their corners smooth. Some branches change its width partway through a draw.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.strokeWidth = strokeWidth
        this.color = color
    }
    /**
     * Solid paint with no stroke, used for the small dots whose radius is computed directly in
     * pixels.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        this.color = color
    }
    /**
     * Fills each shape and also strokes its edge at 0.78 of the stroke width, so filled shapes get
     * rounded corners and grow by half that width on each side.
     */
    private val fillAndStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        this.strokeWidth = strokeWidth * 0.78f
        this.color = color
    }
    /**
     * Shared by every branch, so each branch calls reset before building; otherwise segments from
     * the previous icon or the previous draw would be drawn again.
     */
    private val path = Path()
    /**
     * Scratch rectangle for rounded rectangles and arc ovals, overwritten by each use.
     */
    private val bounds = RectF()

    /**
     * All coordinates are fixed grid numbers, and only extent and origin depend on the bounds, so
     * the icon keeps its proportions at any size.
     */
    override fun draw(canvas: Canvas) {
        val frame = getBounds()
        // Bounds with zero width or height, such as before setBounds is called, fall back to the
        // intrinsic size, and that axis then uses origin 0 below.
        val width = if (frame.width() > 0) frame.width().toFloat() else size.toFloat()
        val height = if (frame.height() > 0) frame.height().toFloat() else size.toFloat()
        // The shorter side sets the scale so the whole square grid fits; in 48x32 bounds the
        // extent is 32 and one grid unit is 32/24 ≈ 1.33 px.
        val extent = minOf(width, height)
        // Nothing is drawn when the bounds are empty and size is zero or negative.
        if (extent <= 0f) return
        // Origin is the canvas position of grid point 0, so mapX(v) = v/24*extent + originX; with
        // extent 48 and originX 10, grid x 6 lands at 22 px.
        val originX = ViewHelpers.scaleAndOffset(width, extent, 0.5f, if (frame.width() > 0) frame.left.toFloat() else 0f)
        val originY = ViewHelpers.scaleAndOffset(height, extent, 0.5f, if (frame.height() > 0) frame.top.toFloat() else 0f)
        // Branches 2 and 7 change strokePaint's width for a while; starting every draw from the
        // base width keeps an altered width from carrying into the next icon.
        strokePaint.strokeWidth = strokeWidth
        val target = bounds

        // Grid coordinates (0..24) to canvas coordinates.
        fun mapX(value: Float) = value / 24f * extent + originX
        fun mapY(value: Float) = value / 24f * extent + originY

        // rx and ry are pixels, not grid units, so callers pass fractions of extent; only the
        // rectangle's corners go through the mapping.
        fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
            target.set(mapX(left), mapY(top), mapX(right), mapY(bottom))
            canvas.drawRoundRect(target, rx, ry, paint)
        }

        // Only the center is mapped, because the radius is already in pixels; for example,
        // 0.125f*extent equals 3 grid units.
        fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) {
            canvas.drawCircle(mapX(cx), mapY(cy), radius, paint)
        }

        fun drawLine(x1: Float, y1: Float, x2: Float, y2: Float, paint: Paint) {
            canvas.drawLine(mapX(x1), mapY(y1), mapX(x2), mapY(y2), paint)
        }

        // Each branch draws one icon, keyed by the icon type's ordinal.
        when (iconType.ordinal) {
            // Two diagonals that cross at grid center 12,12 and form an X.
            0 -> {
                drawLine(6.4f, 6.4f, 17.6f, 17.6f, strokePaint)
                drawLine(17.6f, 6.4f, 6.4f, 17.6f, strokePaint)
            }
            // Closed outline with a raised trapezoid along its top edge and corners rounded by
            // quadratic curves, plus a stroked circle inside and a filled dot near the upper
            // right.
            1 -> {
                path.reset()
                path.moveTo(mapX(4.8f), mapY(7.2f))
                path.lineTo(mapX(6.8f), mapY(7.2f))
                path.quadTo(mapX(7.4f), mapY(7.2f), mapX(7.8f), mapY(6.5f))
                path.lineTo(mapX(8.7f), mapY(5f))
                path.quadTo(mapX(9.1f), mapY(4.4f), mapX(9.9f), mapY(4.4f))
                path.lineTo(mapX(14.1f), mapY(4.4f))
                path.quadTo(mapX(14.9f), mapY(4.4f), mapX(15.3f), mapY(5f))
                path.lineTo(mapX(16.2f), mapY(6.5f))
                path.quadTo(mapX(16.6f), mapY(7.2f), mapX(17.2f), mapY(7.2f))
                path.lineTo(mapX(19.2f), mapY(7.2f))
                path.quadTo(mapX(21.4f), mapY(7.2f), mapX(21.4f), mapY(9.4f))
                path.lineTo(mapX(21.4f), mapY(17.3f))
                path.quadTo(mapX(21.4f), mapY(19.5f), mapX(19.2f), mapY(19.5f))
                path.lineTo(mapX(4.8f), mapY(19.5f))
                path.quadTo(mapX(2.6f), mapY(19.5f), mapX(2.6f), mapY(17.3f))
                path.lineTo(mapX(2.6f), mapY(9.4f))
                path.quadTo(mapX(2.6f), mapY(7.2f), mapX(4.8f), mapY(7.2f))
                path.close()
                canvas.drawPath(path, strokePaint)
                // A radius of 0.13958333*extent is 3.35 grid units.
                drawCircle(12f, 13.25f, 0.13958333f * extent, strokePaint)
                // The dot radius grows with stroke width so the dot is not lost under a thick
                // stroke; with extent 48 and stroke 4, max(2.16, 1.9) picks 2.16 px.
                drawCircle(17.9f, 10f, max(strokeWidth * 0.54f, extent * 0.039583333f), fillPaint)
            }
            // Rounded square frame, a small circle near the top left and an open zigzag polyline
            // across the lower half.
            2 -> {
                val cornerRadius = 0.13333334f * extent
                drawRoundRect(3.2f, 3.2f, 20.8f, 20.8f, cornerRadius, cornerRadius, strokePaint)
                // The small circle uses a thinner stroke, and the width is set back right after so
                // the polyline uses the full width.
                strokePaint.strokeWidth = strokeWidth * 0.86f
                drawCircle(8.6f, 8.6f, 0.077083334f * extent, strokePaint)
                strokePaint.strokeWidth = strokeWidth
                path.reset()
                path.moveTo(mapX(4.2f), mapY(18.6f))
                path.lineTo(mapX(10.4f), mapY(12.4f))
                path.lineTo(mapX(14f), mapY(16f))
                path.lineTo(mapX(16.8f), mapY(13.3f))
                path.lineTo(mapX(20.4f), mapY(17f))
                canvas.drawPath(path, strokePaint)
            }
            // Rounded rectangle on the left with a closed trapezoid attached to its right edge at
            // x 15.4.
            3 -> {
                val cornerRadius = 0.10833333f * extent
                drawRoundRect(2.6f, 6.2f, 15.4f, 17.8f, cornerRadius, cornerRadius, strokePaint)
                path.reset()
                path.moveTo(mapX(15.4f), mapY(10.1f))
                path.lineTo(mapX(21.2f), mapY(7f))
                path.lineTo(mapX(21.2f), mapY(17f))
                path.lineTo(mapX(15.4f), mapY(13.9f))
                path.close()
                canvas.drawPath(path, strokePaint)
            }
            // Vertical capsule, an open arc under it and a vertical stem, all centered on grid x
            // 12.
            4 -> {
                val centerX = mapX(12f)
                // A corner radius of half the capsule's width (0.15208334*extent ≈ 3.65 units)
                // turns the rectangle's ends into semicircles.
                val capsuleRadius = 0.15208334f * extent
                target.set(centerX - capsuleRadius, mapY(2.8f), centerX + capsuleRadius, mapY(13.6f))
                canvas.drawRoundRect(target, capsuleRadius, capsuleRadius, strokePaint)
                val standRadius = 0.29166666f * extent
                // The oval is 14 grid units wide (2×0.29166666×24) and 12.4 tall. Sweeping 0 to
                // 180 degrees clockwise from 3 o'clock draws only its lower half, whose lowest
                // point at y 18.2 meets the stem.
                target.set(centerX - standRadius, mapY(5.8f), standRadius + centerX, mapY(18.2f))
                canvas.drawArc(target, 0f, 180f, false, strokePaint)
                canvas.drawLine(centerX, mapY(18.2f), centerX, mapY(21.4f), strokePaint)
            }
            // Vertical shaft with an open chevron at its top end, pointing up.
            5 -> {
                drawLine(12f, 19f, 12f, 5.2f, strokePaint)
                path.reset()
                path.moveTo(mapX(6.2f), mapY(11f))
                path.lineTo(mapX(12f), mapY(5.2f))
                path.lineTo(mapX(17.8f), mapY(11f))
                canvas.drawPath(path, strokePaint)
            }
            // Closed triangle pointing right, filled and stroked.
            6 -> {
                fillAndStrokePaint.strokeWidth = strokeWidth * 0.78f
                path.reset()
                path.moveTo(mapX(7.8f), mapY(5.5f))
                path.lineTo(mapX(18.4f), mapY(12f))
                path.lineTo(mapX(7.8f), mapY(18.5f))
                path.close()
                canvas.drawPath(path, fillAndStrokePaint)
            }
            // Six-pointed outline around a center circle. The width is saved here and restored at
            // the end because strokePaint is shared with the rest of draw.
            7 -> {
                val previousWidth = strokePaint.strokeWidth
                strokePaint.strokeWidth = strokeWidth * 0.94f
                // Measured in grid units around center 12,12: spike bases lie on radius 6.95 and
                // tips on radius 9.35.
                val spikeCount = 6
                val innerRadius = 6.95f
                val outerRadius = 9.35f
                // Spikes are 60 degrees apart. The angle starts at -90, which on the y-down canvas
                // points straight up, so spike 0 sits at the top.
                val step = 360.0 / spikeCount
                path.reset()
                for (index in 0 until spikeCount) {
                    val angle = index * step - 90.0
                    // Each spike uses four points: its base at ±13.5 degrees from its axis on the
                    // inner radius, and a flat tip at ±7.8 degrees on the outer radius. For index
                    // 0 the base starts at -103.5 degrees.
                    val startAngle = (angle - 13.5) * Math.PI / 180.0
                    val tipStart = (angle - 7.8) * Math.PI / 180.0
                    val tipEnd = (angle + 7.8) * Math.PI / 180.0
                    val endAngle = (angle + 13.5) * Math.PI / 180.0
                    val x1 = mapX((cos(startAngle) * innerRadius + 12.0).toFloat())
                    val y1 = mapY((sin(startAngle) * innerRadius + 12.0).toFloat())
                    val x2 = mapX((cos(tipStart) * outerRadius + 12.0).toFloat())
                    val y2 = mapY((sin(tipStart) * outerRadius + 12.0).toFloat())
                    val x3 = mapX((cos(tipEnd) * outerRadius + 12.0).toFloat())
                    val y3 = mapY((sin(tipEnd) * outerRadius + 12.0).toFloat())
                    val x4 = mapX((cos(endAngle) * innerRadius + 12.0).toFloat())
                    val y4 = mapY((sin(endAngle) * innerRadius + 12.0).toFloat())
                    // The first point opens the contour; each later spike is joined from the
                    // previous spike's last base point by a straight edge near the inner radius.
                    if (index == 0) path.moveTo(x1, y1) else path.lineTo(x1, y1)
                    path.lineTo(x2, y2)
                    path.lineTo(x3, y3)
                    path.lineTo(x4, y4)
                }
                // Closing joins the last spike's base back to the first spike's start, which
                // completes the ring.
                path.close()
                canvas.drawPath(path, strokePaint)
                drawCircle(12f, 12f, extent * 0.125f, strokePaint)
                strokePaint.strokeWidth = previousWidth
            }
            // Closed six-point zigzag polygon running from the upper right at 13.2,2.8 down to the
            // lower left at 10.8,21.2.
            8 -> {
                path.reset()
                path.moveTo(mapX(13.2f), mapY(2.8f))
                path.lineTo(mapX(5.8f), mapY(13.2f))
                path.lineTo(mapX(11.6f), mapY(13.2f))
                path.lineTo(mapX(10.8f), mapY(21.2f))
                path.lineTo(mapX(18.2f), mapY(10.8f))
                path.lineTo(mapX(12.4f), mapY(10.8f))
                path.close()
                canvas.drawPath(path, strokePaint)
            }
            // Two stacked rounded bars, each with a filled dot on the left and a line on the
            // right.
            9 -> {
                val cornerRadius = 0.10833333f * extent
                drawRoundRect(3.4f, 4.2f, 20.6f, 10.6f, cornerRadius, cornerRadius, strokePaint)
                drawRoundRect(3.4f, 13.4f, 20.6f, 19.8f, cornerRadius, cornerRadius, strokePaint)
                // The dot radius has a floor of 0.04375*extent (1.05 grid units) and grows with
                // the stroke width beyond that.
                val dotRadius = max(strokeWidth * 0.56f, 0.04375f * extent)
                drawCircle(7.2f, 7.4f, dotRadius, fillPaint)
                drawCircle(7.2f, 16.6f, dotRadius, fillPaint)
                drawLine(11.4f, 7.4f, 17f, 7.4f, strokePaint)
                drawLine(11.4f, 16.6f, 17f, 16.6f, strokePaint)
            }
            // Downward shaft with a chevron whose tip at y 15.4 sits just below the shaft's end,
            // above an open tray drawn as a second path with rounded bottom corners.
            10 -> {
                drawLine(12f, 4f, 12f, 15.2f, strokePaint)
                path.reset()
                path.moveTo(mapX(7.5f), mapY(10.8f))
                path.lineTo(mapX(12f), mapY(15.4f))
                path.lineTo(mapX(16.5f), mapY(10.8f))
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(mapX(4.5f), mapY(16.6f))
                path.lineTo(mapX(4.5f), mapY(18.6f))
                path.quadTo(mapX(4.5f), mapY(20f), mapX(6f), mapY(20f))
                path.lineTo(mapX(18f), mapY(20f))
                path.quadTo(mapX(19.5f), mapY(20f), mapX(19.5f), mapY(18.6f))
                path.lineTo(mapX(19.5f), mapY(16.6f))
                canvas.drawPath(path, strokePaint)
            }
            // Single chevron pointing right.
            11 -> {
                path.reset()
                path.moveTo(mapX(9.2f), mapY(5.8f))
                path.lineTo(mapX(15.4f), mapY(12f))
                path.lineTo(mapX(9.2f), mapY(18.2f))
                canvas.drawPath(path, strokePaint)
            }
            // Two-segment check stroke.
            12 -> {
                path.reset()
                path.moveTo(mapX(5.2f), mapY(12.4f))
                path.lineTo(mapX(9.8f), mapY(17f))
                path.lineTo(mapX(18.8f), mapY(7.4f))
                canvas.drawPath(path, strokePaint)
            }
            // Horizontal line, an open cap above it with rounded corners, and an open body below
            // it whose sides taper inward toward a rounded bottom.
            13 -> {
                drawLine(4.5f, 6.6f, 19.5f, 6.6f, strokePaint)
                path.reset()
                path.moveTo(mapX(9.2f), mapY(6.6f))
                path.lineTo(mapX(9.2f), mapY(4.8f))
                path.quadTo(mapX(9.2f), mapY(3.8f), mapX(10.2f), mapY(3.8f))
                path.lineTo(mapX(13.8f), mapY(3.8f))
                path.quadTo(mapX(14.8f), mapY(3.8f), mapX(14.8f), mapY(4.8f))
                path.lineTo(mapX(14.8f), mapY(6.6f))
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(mapX(6.6f), mapY(6.8f))
                path.lineTo(mapX(7.4f), mapY(18.6f))
                path.quadTo(mapX(7.5f), mapY(20.2f), mapX(9.1f), mapY(20.2f))
                path.lineTo(mapX(14.9f), mapY(20.2f))
                path.quadTo(mapX(16.5f), mapY(20.2f), mapX(16.6f), mapY(18.6f))
                path.lineTo(mapX(17.4f), mapY(6.8f))
                canvas.drawPath(path, strokePaint)
            }
            // Arc of radius 7.2 grid units (0.3*24) around 12,12, with an open chevron near its
            // upper-right end.
            14 -> {
                val arcRadius = 0.29999998f * extent
                target.set(mapX(12f) - arcRadius, mapY(12f) - arcRadius, mapX(12f) + arcRadius, mapY(12f) + arcRadius)
                // The arc starts 42 degrees above 3 o'clock and sweeps 295 degrees clockwise,
                // leaving a 65-degree gap that spans the top of the circle.
                canvas.drawArc(target, -42f, 295f, false, strokePaint)
                path.reset()
                path.moveTo(mapX(14.8f), mapY(4.2f))
                path.lineTo(mapX(18.4f), mapY(6.8f))
                path.lineTo(mapX(14.4f), mapY(8.6f))
                canvas.drawPath(path, strokePaint)
            }
            // An arc of radius 7.2 units around 12,12.6 from -52 degrees, sweeping 284, leaves a
            // 76-degree gap spanning the top; a vertical line runs through that gap from y 3.8 to
            // 11.2.
            15 -> {
                val centerX = mapX(12f)
                val centerY = mapY(12.6f)
                val arcRadius = 0.29999998f * extent
                target.set(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius)
                canvas.drawArc(target, -52f, 284f, false, strokePaint)
                canvas.drawLine(centerX, mapY(3.8f), centerX, mapY(11.2f), strokePaint)
            }
            // Closed six-point outline on the left, then two concentric arcs to its right centered
            // on grid 12.4,12.
            16 -> {
                path.reset()
                path.moveTo(mapX(3.8f), mapY(9.4f))
                path.lineTo(mapX(7.4f), mapY(9.4f))
                path.lineTo(mapX(12.6f), mapY(5.2f))
                path.lineTo(mapX(12.6f), mapY(18.8f))
                path.lineTo(mapX(7.4f), mapY(14.6f))
                path.lineTo(mapX(3.8f), mapY(14.6f))
                path.close()
                canvas.drawPath(path, strokePaint)
                val centerX = mapX(12.4f)
                val centerY = mapY(12f)
                val innerWave = 0.15416667f * extent
                target.set(centerX - innerWave, centerY - innerWave, centerX + innerWave, innerWave + centerY)
                // Both arcs are symmetric about 3 o'clock (-42..+42 and -46..+46), so they bulge
                // to the right; their radii are 3.7 and 6.9 grid units.
                canvas.drawArc(target, -42f, 84f, false, strokePaint)
                val outerWave = extent * 0.2875f
                target.set(centerX - outerWave, centerY - outerWave, centerX + outerWave, centerY + outerWave)
                canvas.drawArc(target, -46f, 92f, false, strokePaint)
            }
            // Same closed outline as branch 16, followed by a small X of two crossing lines
            // instead of arcs. The outline is written out twice, so changes to it must be made in
            // both branches.
            17 -> {
                path.reset()
                path.moveTo(mapX(3.8f), mapY(9.4f))
                path.lineTo(mapX(7.4f), mapY(9.4f))
                path.lineTo(mapX(12.6f), mapY(5.2f))
                path.lineTo(mapX(12.6f), mapY(18.8f))
                path.lineTo(mapX(7.4f), mapY(14.6f))
                path.lineTo(mapX(3.8f), mapY(14.6f))
                path.close()
                canvas.drawPath(path, strokePaint)
                drawLine(15.6f, 9.4f, 20.2f, 14.6f, strokePaint)
                drawLine(20.2f, 9.4f, 15.6f, 14.6f, strokePaint)
            }
            // Built from fractions of extent around the grid center instead of through mapX and
            // mapY; because originX + 0.5*extent equals mapX(12), the mapping is the same.
            18 -> {
                val half = 0.5f * extent
                val centerX = originX + half
                val centerY = originY + half
                val left = centerX - 0.36f * extent
                val top = centerY - 0.08f * extent
                path.reset()
                // Open chevron pointing left, with its point at (left, top): 0.36 extent left of
                // center and 0.08 extent above it.
                val headX = 0.2f * extent + left
                val headSpread = 0.19f * extent
                path.moveTo(headX, top - headSpread)
                path.lineTo(left, top)
                path.lineTo(headX, headSpread + top)
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(centerX - 0.32f * extent, top)
                path.lineTo(0.1f * extent + centerX, top)
                val curveReach = 0.26f * extent
                val curveX = 0.34f * extent + centerX
                // From the end of the horizontal stroke, a cubic curve bends downward and ends
                // 0.26*extent below center, at center + 0.34*extent on x.
                path.cubicTo(
                    centerX + curveReach,
                    top,
                    curveX,
                    extent * 0.02f + centerY,
                    curveX,
                    centerY + curveReach
                )
                canvas.drawPath(path, strokePaint)
            }
            // Three evenly spaced horizontal lines, 5.4 grid units apart.
            19 -> {
                drawLine(4.5f, 6.6f, 19.5f, 6.6f, strokePaint)
                drawLine(4.5f, 12f, 19.5f, 12f, strokePaint)
                drawLine(4.5f, 17.4f, 19.5f, 17.4f, strokePaint)
            }
            // Plus sign centered at 12,12.
            20 -> {
                drawLine(5.2f, 12f, 18.8f, 12f, strokePaint)
                drawLine(12f, 5.2f, 12f, 18.8f, strokePaint)
            }
            // Closed outline made of two mirrored cubic curves that meet on the center line at x
            // 3.2 and 20.8, with a circle of radius 3.1 grid units (0.12916666*24) inside.
            21 -> {
                path.reset()
                path.moveTo(mapX(3.2f), mapY(12f))
                path.cubicTo(mapX(6f), mapY(2.8f), mapX(18f), mapY(2.8f), mapX(20.8f), mapY(12f))
                path.cubicTo(mapX(18f), mapY(21.2f), mapX(6f), mapY(21.2f), mapX(3.2f), mapY(12f))
                path.close()
                canvas.drawPath(path, strokePaint)
                drawCircle(12f, 12f, extent * 0.12916666f, strokePaint)
            }
            // Same outline as branch 21, with a 3-unit circle and a diagonal line across the whole
            // shape; the outline is duplicated, not shared.
            22 -> {
                path.reset()
                path.moveTo(mapX(3.2f), mapY(12f))
                path.cubicTo(mapX(6f), mapY(2.8f), mapX(18f), mapY(2.8f), mapX(20.8f), mapY(12f))
                path.cubicTo(mapX(18f), mapY(21.2f), mapX(6f), mapY(21.2f), mapX(3.2f), mapY(12f))
                path.close()
                canvas.drawPath(path, strokePaint)
                drawCircle(12f, 12f, 0.125f * extent, strokePaint)
                drawLine(4.2f, 4.2f, 19.8f, 19.8f, strokePaint)
            }
            // Horizontal shaft with an open chevron whose tip is at x 5.2, the shaft's left end,
            // pointing left.
            23 -> {
                drawLine(19f, 12f, 5.2f, 12f, strokePaint)
                path.reset()
                path.moveTo(mapX(11f), mapY(6.2f))
                path.lineTo(mapX(5.2f), mapY(12f))
                path.lineTo(mapX(11f), mapY(17.8f))
                canvas.drawPath(path, strokePaint)
            }
            // Two open L-shaped paths, each with one rounded corner, crossing each other.
            24 -> {
                path.reset()
                path.moveTo(mapX(6.8f), mapY(3.2f))
                path.lineTo(mapX(6.8f), mapY(16.2f))
                path.quadTo(mapX(6.8f), mapY(17.2f), mapX(7.8f), mapY(17.2f))
                path.lineTo(mapX(20.8f), mapY(17.2f))
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(mapX(3.2f), mapY(6.8f))
                path.lineTo(mapX(16.2f), mapY(6.8f))
                path.quadTo(mapX(17.2f), mapY(6.8f), mapX(17.2f), mapY(7.8f))
                path.lineTo(mapX(17.2f), mapY(20.8f))
                canvas.drawPath(path, strokePaint)
            }
            // An arc of radius 7.2 units around 12,12.4 starts at -110 degrees and sweeps 290,
            // leaving a 70-degree gap toward the upper left; an open chevron sits near the arc's
            // starting end.
            25 -> {
                val arcRadius = 0.29999998f * extent
                target.set(mapX(12f) - arcRadius, mapY(12.4f) - arcRadius, mapX(12f) + arcRadius, mapY(12.4f) + arcRadius)
                canvas.drawArc(target, -110f, 290f, false, strokePaint)
                path.reset()
                path.moveTo(mapX(10.8f), mapY(2.8f))
                path.lineTo(mapX(7.6f), mapY(5.4f))
                path.lineTo(mapX(11.2f), mapY(7.6f))
                canvas.drawPath(path, strokePaint)
            }
            // Rounded square at the lower right, and an open rounded outline behind it at the
            // upper left. That outline's ends stop on the square's top edge (15.6,8.4) and left
            // edge (8.4,15.6), so it is not drawn through the front square.
            26 -> {
                val cornerRadius = 0.09583333f * extent
                drawRoundRect(8.4f, 8.4f, 19.8f, 19.8f, cornerRadius, cornerRadius, strokePaint)
                path.reset()
                path.moveTo(mapX(15.6f), mapY(8.4f))
                path.lineTo(mapX(15.6f), mapY(6.4f))
                path.quadTo(mapX(15.6f), mapY(4.2f), mapX(13.4f), mapY(4.2f))
                path.lineTo(mapX(6.4f), mapY(4.2f))
                path.quadTo(mapX(4.2f), mapY(4.2f), mapX(4.2f), mapY(6.4f))
                path.lineTo(mapX(4.2f), mapY(13.4f))
                path.quadTo(mapX(4.2f), mapY(15.6f), mapX(6.4f), mapY(15.6f))
                path.lineTo(mapX(8.4f), mapY(15.6f))
                canvas.drawPath(path, strokePaint)
            }
            // Closed five-point slanted outline, plus a line across it near its upper end.
            27 -> {
                path.reset()
                path.moveTo(mapX(15.6f), mapY(4.4f))
                path.lineTo(mapX(19.6f), mapY(8.4f))
                path.lineTo(mapX(8.8f), mapY(19.2f))
                path.lineTo(mapX(4.4f), mapY(19.6f))
                path.lineTo(mapX(4.8f), mapY(15.2f))
                path.close()
                canvas.drawPath(path, strokePaint)
                drawLine(13.2f, 6.8f, 17.2f, 10.8f, strokePaint)
            }
            // Diagonal from the lower left to the upper right, with an open corner at its upper
            // end formed by a horizontal and a vertical stroke that meet at 18.6,5.4.
            28 -> {
                drawLine(5.2f, 18.8f, 18.6f, 5.4f, strokePaint)
                path.reset()
                path.moveTo(mapX(10.4f), mapY(5.4f))
                path.lineTo(mapX(18.6f), mapY(5.4f))
                path.lineTo(mapX(18.6f), mapY(13.6f))
                canvas.drawPath(path, strokePaint)
            }
            // Single rounded rectangle with a corner radius of 2.6 grid units (0.10833333*24).
            29 -> {
                val cornerRadius = 0.10833333f * extent
                drawRoundRect(4.2f, 5.2f, 19.8f, 18.8f, cornerRadius, cornerRadius, strokePaint)
            }
            // Single circle with a radius of 7.6 grid units (0.31666666*24).
            30 -> {
                drawCircle(12f, 12f, extent * 0.31666666f, strokePaint)
            }
            // Open chevron pointing left, then a separate path from the chevron's point out to the
            // right, around the lower right by two cubic curves and back left to x 10.4.
            31 -> {
                path.reset()
                path.moveTo(mapX(9.2f), mapY(5.4f))
                path.lineTo(mapX(4.6f), mapY(9.8f))
                path.lineTo(mapX(9.2f), mapY(14.2f))
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(mapX(5f), mapY(9.8f))
                path.lineTo(mapX(13.8f), mapY(9.8f))
                path.cubicTo(
                    mapX(17.8f), mapY(9.8f),
                    mapX(19.6f), mapY(12f),
                    mapX(19.6f), mapY(14.8f)
                )
                path.cubicTo(
                    mapX(19.6f), mapY(17.6f),
                    mapX(17.6f), mapY(19.4f),
                    mapX(13.6f), mapY(19.4f)
                )
                path.lineTo(mapX(10.4f), mapY(19.4f))
                canvas.drawPath(path, strokePaint)
            }
            // Horizontal rim line, a closed outline hanging below it, and a vertical line from
            // that outline's bottom at y 14.2 down to 20.4.
            32 -> {
                drawLine(7.8f, 3.8f, 16.2f, 3.8f, strokePaint)
                path.reset()
                path.moveTo(mapX(9.2f), mapY(3.8f))
                path.lineTo(mapX(9.2f), mapY(9.2f))
                path.quadTo(mapX(6.2f), mapY(11.6f), mapX(6f), mapY(14.2f))
                path.lineTo(mapX(18f), mapY(14.2f))
                path.quadTo(mapX(17.8f), mapY(11.6f), mapX(14.8f), mapY(9.2f))
                path.lineTo(mapX(14.8f), mapY(3.8f))
                path.close()
                canvas.drawPath(path, strokePaint)
                drawLine(12f, 14.2f, 12f, 20.4f, strokePaint)
            }
            // Same geometry as branch 32; only the outline's paint differs, so this version is
            // filled.
            33 -> {
                drawLine(7.8f, 3.8f, 16.2f, 3.8f, strokePaint)
                path.reset()
                path.moveTo(mapX(9.2f), mapY(3.8f))
                path.lineTo(mapX(9.2f), mapY(9.2f))
                path.quadTo(mapX(6.2f), mapY(11.6f), mapX(6f), mapY(14.2f))
                path.lineTo(mapX(18f), mapY(14.2f))
                path.quadTo(mapX(17.8f), mapY(11.6f), mapX(14.8f), mapY(9.2f))
                path.lineTo(mapX(14.8f), mapY(3.8f))
                path.close()
                canvas.drawPath(path, fillAndStrokePaint)
                drawLine(12f, 14.2f, 12f, 20.4f, strokePaint)
            }
            // Closed outline with a cut corner at the top right, a separate open corner path
            // tracing the fold, and two lines of unequal length inside.
            34 -> {
                path.reset()
                path.moveTo(mapX(5.8f), mapY(3.2f))
                path.lineTo(mapX(13.6f), mapY(3.2f))
                path.lineTo(mapX(18.2f), mapY(7.8f))
                path.lineTo(mapX(18.2f), mapY(20.8f))
                path.lineTo(mapX(5.8f), mapY(20.8f))
                path.close()
                canvas.drawPath(path, strokePaint)
                path.reset()
                path.moveTo(mapX(13.4f), mapY(3.4f))
                path.lineTo(mapX(13.4f), mapY(8f))
                path.lineTo(mapX(18f), mapY(8f))
                canvas.drawPath(path, strokePaint)
                drawLine(8.8f, 12.5f, 15.2f, 12.5f, strokePaint)
                drawLine(8.8f, 16.2f, 13.4f, 16.2f, strokePaint)
            }
            else -> {}
        }
    }

    /**
     * Scales the constructor alpha instead of replacing it: baseAlpha 128 with setAlpha(128) gives
     * 128*128/255 = 64. The composed color is written to all three paints, and then the drawable
     * is invalidated.
     */
    override fun setAlpha(alpha: Int) {
        // A repeated call with the same value returns early without invalidating.
        if (currentAlpha != alpha) {
            currentAlpha = alpha.coerceIn(0, 255)
            val merged = (baseAlpha * currentAlpha / 255).coerceIn(0, 255)
            // Puts the merged alpha in the top byte and keeps the RGB bits from rgbColor.
            val composed = (merged shl 24) or (rgbColor and 0x00FFFFFF)
            strokePaint.color = composed
            fillPaint.color = composed
            fillAndStrokePaint.color = composed
            invalidateSelf()
        }
    }

    /**
     * The filter goes to all three paints because the branches draw with each of them.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        strokePaint.colorFilter = colorFilter
        fillPaint.colorFilter = colorFilter
        fillAndStrokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reports TRANSLUCENT whatever the current alpha or color.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * size serves as both the intrinsic width and height, and draw falls back to it when the
     * bounds are empty.
     */
    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size
}
