/*
 * Draws a fixed two-word wordmark followed by a small diamond badge, with dark or light colors
 * chosen once when the view is built. onMeasure adds the two text widths and fixed gaps, and
 * onDraw repeats the same spacing, so the drawing fits the measured width. The accent word gets a
 * horizontal gradient that is cached through gradS and gradE. Setting statusColor recolors the
 * badge and triggers a redraw.
 */
package app.ui2

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.Color
import android.os.Build
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Wordmark: "Hey" + gradient "Dani" + a diamond status badge.
 *
 * Paints and the badge path are allocated once in init; the LinearGradient is rebuilt only when the text
 * layout changes.
 */
class BrandView(activity: MainActivity) : View(activity) {
    /**
     * A stored mode of "dark" forces dark and "light" forces light. Any other value follows the
     * night-mode bit of the current configuration. The value is read only once, so a later theme
     * change shows only on a newly built view.
     */
    val isDark = PairingStore.getAppThemeMode(activity).let {
        it == "dark" || (it != "light" && (
            (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            ))
    }
    val density = resources.displayMetrics.density
    val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.8f, resources.displayMetrics)
        color = if (isDark) Color.parseColor("#B5A8AF") else 0xFF0F172A.toInt()
        letterSpacing = 0.01f
        // API 28 and up asks for the weight directly. Older versions fall back to named sans-serif
        // families.
        typeface = if (Build.VERSION.SDK_INT >= 28)
            Typeface.create(Typeface.SANS_SERIF, 300, false) else Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    val accentPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19.4f, resources.displayMetrics)
        color = if (isDark) Color.parseColor("#FFF8F2") else 0xFF1D4ED8.toInt()
        letterSpacing = -0.015f
        typeface = if (Build.VERSION.SDK_INT >= 28)
            Typeface.create(Typeface.SANS_SERIF, 500, false) else Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    // Status badge. Its path is reused (reset + rebuild) instead of allocated every frame.
    val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = if (isDark) Color.parseColor("#FDBA74") else 0xFFF97316.toInt() }
    val badgePath = Path()
    /**
     * The setter does nothing when the color is unchanged, so pushing the same status again causes
     * no redraw.
     */
    var statusColor = badgePaint.color
        set(c) { if (field != c) { field = c; badgePaint.color = c; invalidate() } }

    /**
     * Both start at -1 so the first onDraw always sees a difference above 0.5 and builds the
     * gradient.
     */
    var gradS = -1f
    var gradE = -1f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The trailing 10.2dp leaves room for the badge, whose right edge sits 5.8dp + 4.2dp =
        // 10.0dp past the end of the accent word.
        val w = (titlePaint.measureText("Hey") + 4.4f * density + accentPaint.measureText("Dani") + 10.2f * density)
        val h = 32f * density
        setMeasuredDimension(
            View.resolveSize(w.roundToInt(), widthMeasureSpec),
            View.resolveSize(h.roundToInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cy = height * 0.5f
        // Ascent is negative, so (ascent + descent) / 2 is the offset from the baseline to the
        // middle of the accent glyph box. Subtracting it centers the accent word on cy, and both
        // words share this baseline.
        val ts = cy - (accentPaint.ascent() + accentPaint.descent()) * 0.5f
        val xH = titlePaint.measureText("Hey")
        val xD = xH + 4.4f * density
        val dw = accentPaint.measureText("Dani")
        // Rebuild shader only when layout changes, with a 0.5px tolerance for float noise.
        if (abs(xD - gradS) > 0.5f || abs(xD + dw - gradE) > 0.5f) {
            gradS = xD
            gradE = xD + dw
            // The gradient spans exactly the accent word's x range, with stops at 0, 0.56 and 1.
            // CLAMP holds the end colors outside that range.
            accentPaint.shader = LinearGradient(xD, 0f, gradE, 0f,
                if (isDark) intArrayOf(0xFFFFF8F2.toInt(), 0xFFFDD1A1.toInt(), 0xFFEE97B0.toInt()) else intArrayOf(0xFF0369A1.toInt(), 0xFF1D4ED8.toInt(), 0xFF6D28D9.toInt()),
                floatArrayOf(0f, 0.56f, 1f), Shader.TileMode.CLAMP)
        }
        canvas.drawText("Hey", 0f, ts, titlePaint)
        canvas.drawText("Dani", xD, ts, accentPaint)
        // Badge: reuse path, reset + rebuild the diamond quads.
        val r = 4.2f * density; val d = r * 0.2f
        val cx = xD + dw + 5.8f * density
        // The badge center is placed 74% of the accent ascent above the baseline, then moved down
        // 2.4dp, which puts it near the top of the accent letters.
        val top = ts + accentPaint.ascent() * 0.74f + 2.4f * density
        badgePath.reset()
        // The path starts at the top point and goes clockwise through the right, bottom and left
        // points. Each control point is only d = 0.2r from the center, which pulls every side
        // inward into a concave diamond.
        badgePath.moveTo(cx, top - r)
        badgePath.quadTo(cx + d, top - d, cx + r, top)
        badgePath.quadTo(cx + d, top + d, cx, top + r)
        badgePath.quadTo(cx - d, top + d, cx - r, top)
        badgePath.quadTo(cx - d, top - d, cx, top - r)
        badgePath.close()
        badgePaint.color = statusColor
        canvas.drawPath(badgePath, badgePaint)
    }
}
