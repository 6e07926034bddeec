/*
 * Draws a pulsing two-circle indicator whose colors depend on the theme and on the listening flag.
 * The theme is fixed at construction from the stored theme mode, following the system night mode
 * when that mode is neither dark nor light. Each draw schedules the next frame, and attach and
 * visibility changes restart that chain, so the animation runs only while the view is shown.
 */
package app.ui2

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import app.ui.ViewHelpers
import com.cysarel.MainActivity
import kotlin.math.min

/** Breathing dot: a fading outer ring around an opaque inner dot, redrawn every frame while shown. */
class PulseIndicatorView(context: MainActivity) : View(context) {

    companion object {
        const val LIGHT_IDLE = 0x02_84_C7
        const val LIGHT_LISTENING = 0x6D_28_D9
        const val DARK_IDLE = 0x38_BD_F8
        const val DARK_LISTENING = 0x81_8C_F8
    }

    /**
     * Read on every frame, so while the animation runs a change shows on the next draw without an
     * explicit invalidate.
     */
    var listening = false
    val isDark: Boolean
    val outerPaint: Paint
    val innerPaint: Paint
    val density: Float

    init {
        val mode = PairingStore.getAppThemeMode(context)
        isDark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        density = resources.displayMetrics.density
        outerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        innerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isShown) postInvalidateOnAnimation()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        // Breathing factor in [0, 1] with a 1.4 s period.
        val base = (0.5 + 0.5 * kotlin.math.sin(
            (SystemClock.uptimeMillis() % 1400) / 1400.0 * Math.PI * 2.0
        )).toFloat().coerceIn(0f, 1f)
        val solid = if (isDark) {
            if (listening) DARK_LISTENING else DARK_IDLE
        } else {
            if (listening) LIGHT_LISTENING else LIGHT_IDLE
        }
        // Outer alpha comes from ViewHelpers.scaleRoundClamped over base, bounded to 0..255. The
        // color constants are RGB only, so the alpha goes into the top byte and the inner dot is
        // forced opaque.
        val outerAlpha = ViewHelpers.scaleRoundClamped(base, 82f, 46f, 0, 255)
        outerPaint.color = (outerAlpha shl 24) or solid
        innerPaint.color = solid or 0xFF000000.toInt()
        val cx = w * 0.5f
        val cy = h * 0.5f
        val outerR = (min(w, h) * 0.5f).coerceAtLeast(2f)
        // The ring radius moves between 62% and 100% of half the shorter side, e.g. a 40 px square
        // view gives 12.4 px at base 0 and 20 px at base 1.
        val scale = 0.62f + base * 0.38f
        val r = (outerR * scale).coerceAtMost(outerR)
        // Opaque inner dot over the fading outer ring.
        val core = (2.3f * density).coerceAtMost(outerR * 0.62f)
        canvas.drawCircle(cx, cy, r, outerPaint)
        canvas.drawCircle(cx, cy, core, innerPaint)
        // Keep animating only while visible.
        if (isShown) postInvalidateOnAnimation()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == VISIBLE && isAttachedToWindow) postInvalidateOnAnimation()
    }
}
