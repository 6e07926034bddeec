/*
 * Draws a clickable, focusable round dot filled with a given color, for use as a selectable
 * indicator. The constructor picks dark or light ring colors once, from the app theme setting or,
 * for any value other than dark or light, from the system night mode. onDraw then reads the
 * selected flag to draw either a larger dot with a detached outer ring or a smaller dot outlined
 * by a thin ring.
 */
package app.ui2

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.cysarel.MainActivity

class CircleIndicatorView(
    activity: MainActivity,
    val color: Int
) : View(activity) {

    private val fillPaint: Paint
    private val ringPaint: Paint
    private val selectedRingPaint: Paint
    /**
     * The Java setter is named setDotSelected so it does not clash with View's own setSelected.
     */
    @set:JvmName("setDotSelected")
    var selected: Boolean = false

    init {
        val isDark = when (PairingStore.getAppThemeMode(activity)) {
            "dark" -> true
            "light" -> false
            else -> (activity.resources.configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = this@CircleIndicatorView.color
        }
        selectedRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ShapeTools.dpToFloat(activity, 1.8f)
            this.color = if (isDark) -0x70504 else -0xf0e8d6
        }
        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = ShapeTools.dpToFloat(activity, 1.0f)
            this.color = Color.parseColor(if (isDark) "#38FFFFFF" else "#330F172A")
        }
        isClickable = true
        isFocusable = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width * 0.5f
        val cy = height * 0.5f
        val activeRadius = 8.8f
        val inactiveRadius = 7.6f
        val radius = ShapeTools.dpToFloat(
            context,
            if (selected) activeRadius else inactiveRadius
        )
        canvas.drawCircle(cx, cy, radius, fillPaint)
        if (selected) {
            canvas.drawCircle(
                cx,
                cy,
                ShapeTools.dpToFloat(context, 3.0f) + radius,
                selectedRingPaint
            )
        } else {
            // The unselected ring uses the fill's own radius, so it traces the dot's edge.
            canvas.drawCircle(cx, cy, radius, ringPaint)
        }
    }
}
