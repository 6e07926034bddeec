/*
 * Draws a small close cross as two diagonal strokes centred in the view. The theme is resolved
 * once at construction: the stored app theme mode wins, and anything other than "dark" or "light"
 * falls back to the system night mode. In dark theme a wider stroke is drawn first, shifted down,
 * and the accent cross is drawn over it.
 */
package app.ui2

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.min

class CrossIconView(activity: MainActivity) : View(activity) {
    /**
     * Computed only once, so a later theme change affects this view only after it is recreated.
     */
    val darkTheme =
        when (PairingStore.getAppThemeMode(activity)) {
            "dark" -> true
            "light" -> false
            else -> (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
    val density = resources.displayMetrics.density
    /**
     * Used only for the dark-theme shadow; it is wider than the accent stroke so it shows on both
     * sides of it.
     */
    val strokePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 2.6f * density
            color = Color.parseColor("#B8000000")
        }
    val accentPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = 1.55f * density
            color = if (darkTheme) Color.parseColor("#FDA4AF") else 0xFFE11D48.toInt()
        }

    init {
        // Clickable and focusable so the view can take taps; the null background drops any default
        // view background.
        isClickable = true
        isFocusable = true
        background = null
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Before layout the size is zero, so nothing is drawn.
        if (w <= 0f || h <= 0f) return
        // Half of 9.5dp, capped at 36% of the shorter side. At density 2 that is 9.5px, but in a
        // 20x20 view the cap of 7.2px wins.
        val radius = ((9.5f * density) * 0.5f).coerceAtMost(min(w, h) * 0.36f)
        val cx = w * 0.5f
        val cy = h * 0.5f
        if (darkTheme) {
            // Dark shadow under the cross, shifted slightly down
            val shadowOffset = density * 0.6f
            canvas.drawLine(cx - radius, cy - radius + shadowOffset, cx + radius, cy + radius + shadowOffset, strokePaint)
            canvas.drawLine(cx + radius, cy - radius + shadowOffset, cx - radius, cy + radius + shadowOffset, strokePaint)
        }
        // Drawn after the shadow so the accent lies on top.
        canvas.drawLine(cx - radius, cy - radius, cx + radius, cy + radius, accentPaint)
        canvas.drawLine(cx + radius, cy - radius, cx - radius, cy + radius, accentPaint)
    }
}
