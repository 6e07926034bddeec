package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.min

class PencilIconView(activity: MainActivity) : View(activity) {
    private val density = resources.displayMetrics.density
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        val mode = PairingStore.getAppThemeMode(activity)
        // Dark when the app theme is "dark", or when it is not "light" and system night mode is
        // on.
        val isDark = mode == "dark" || (mode != "light" && (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)
        color = if (isDark) Color.parseColor("#BFAEA8") else 0xFF64748B.toInt()
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        // The stroke is 1.25 dp wide.
        strokeWidth = density * 1.25f
    }
    private val path = Path()

    init {
        isClickable = true
        isFocusable = true
        background = null
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn before the view has a size.
        if (w <= 0f || h <= 0f) return

        val size = (density * 10.5f).coerceAtMost(min(w, h) * 0.85f)
        // Centers a size-by-size square in the view.
        val left = (w - size) * 0.5f
        val top = (h - size) * 0.5f

        // The same Path is reused across draws, so it is reset before rebuilding.
        path.reset()
        val s = size
        val x = left
        val y = top
        // Points are fractions of the square, so the shape scales with size.
        path.moveTo(x + s * 0.14f, y + s * 0.86f)
        path.lineTo(x + s * 0.22f, y + s * 0.60f)
        path.lineTo(x + s * 0.69f, y + s * 0.13f)
        path.lineTo(x + s * 0.87f, y + s * 0.31f)
        path.lineTo(x + s * 0.40f, y + s * 0.78f)
        // close() joins back to the first point. The notch added next stays an open segment.
        path.close()

        // Inner icon notch
        path.moveTo(x + s * 0.58f, y + s * 0.24f)
        path.lineTo(x + s * 0.76f, y + s * 0.42f)

        canvas.drawPath(path, paint)
    }
}
