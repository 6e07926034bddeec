/*
 * Draws a non-interactive view that fills its bounds with one colour whose alpha fades along the
 * vertical axis. Each time the size changes, onSizeChanged rebuilds a LinearGradient shader for
 * the new height. onDraw paints one rectangle with that shader.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import com.cysarel.MainActivity
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt

class FadeEdgeView(
    activity: MainActivity,
    val color: Int,
    val fadeIn: Boolean,
    val strength: Float
) : View(activity) {

    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG).apply {
        this.isDither = true
    }

    init {
        this.isClickable = false
        this.isFocusable = false
    }

    override fun onDraw(canvas: Canvas) {
        if (width > 0 && height > 0) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return

        // Vertical gradient with 17 stops, alpha following an eased cosine curve
        val colors = IntArray(17)
        val stops = FloatArray(17)
        // The colour's own alpha is dropped, and each stop supplies its own.
        val rgb = color and 0x00FFFFFF
        
        for (i in 0 until 17) {
            var t = i / 16f
            stops[i] = t
            
            // With fadeIn the top is opaque and the bottom transparent. Without it the direction
            // flips.
            if (!fadeIn) {
                t = 1f - t
            }
            
            // Raised cosine: 1 at t = 0, falling to 0 at t = 1
            val base = (cos(t * PI) * 0.5 + 0.5).coerceIn(0.0, 1.0)
            // For example, at stop 8 (t = 0.5) with strength 1, base is 0.5 and 0.5^1.65 ≈ 0.319,
            // which gives an alpha byte of about 81. A strength above 1 is clipped to full
            // opacity.
            val alpha = (base.pow(1.65) * strength).toFloat().coerceIn(0f, 1f)
            
            // Forces the transparent end to exactly 0, so cosine rounding error cannot leave a
            // faint tint.
            val alphaByte = if (t >= 0.999f) 0 else (alpha * 255f).roundToInt().coerceIn(0, 255)
            colors[i] = (alphaByte shl 24) or rgb
        }
        
        // Coercing to at least 1 keeps the gradient's end point distinct from its start.
        val gradient = LinearGradient(
            0f, 0f, 0f, h.toFloat().coerceAtLeast(1f),
            colors, stops, Shader.TileMode.CLAMP
        )
        paint.shader = gradient
    }
}
