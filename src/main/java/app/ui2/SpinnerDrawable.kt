/*
 * Draws a rounded panel with a fill and a border. While spinning, it adds a rotating
 * sweep-gradient stroke on the same rounded rectangle. setSpinning starts or stops the animation.
 * draw advances progress and rotation from elapsed time and keeps asking hostView for frames until
 * the arc has faded. When idle, a sweepAngle in 0..1 draws one static arc at that angle, faded
 * along a sine curve. highlighted changes only the border color.
 */
package app.ui2

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

class SpinnerDrawable(
    val hostView: View,
    private val radius: Float,
    private val strokeWidth: Float,
    private val dark: Boolean
) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = if (dark) Color.parseColor("#F0171215") else Color.argb(246, 255, 255, 255)
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The this@ label is needed because inside apply, strokeWidth would refer to the Paint's
        // own property.
        strokeWidth = this@SpinnerDrawable.strokeWidth
    }
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@SpinnerDrawable.strokeWidth * 1.15f
    }
    private val insetRect = RectF()
    private val shaderMatrix = Matrix()
    var highlighted = false
    var animator: ValueAnimator? = null
    /**
     * The gradient is centered at the origin. shaderMatrix rotates it and moves it to the bounds
     * center on each draw.
     */
    private val sweepGradient = SweepGradient(
        0f,
        0f,
        if (dark) {
            intArrayOf(
                Color.parseColor("#18FFDEC6"), Color.parseColor("#18FFDEC6"),
                Color.parseColor("#98FBBF24"), Color.parseColor("#EBFEF3C7"),
                Color.parseColor("#FFFFFFFF"), Color.parseColor("#EBFEF3C7"),
                Color.parseColor("#CCFB9E58"), Color.parseColor("#18FFDEC6")
            )
        } else {
            intArrayOf(
                Color.parseColor("#18CBD5E1"), Color.parseColor("#18CBD5E1"),
                Color.parseColor("#AA0369A1"), Color.parseColor("#E81D4ED8"),
                Color.parseColor("#FF6D28D9"), Color.parseColor("#E8F97316"),
                Color.parseColor("#BBE11D48"), Color.parseColor("#18CBD5E1")
            )
        },
        floatArrayOf(0f, 0.48f, 0.63f, 0.74f, 0.8f, 0.86f, 0.94f, 1f)
    )
    // Fraction (0..1) of a one-shot sweep; negative when no sweep is shown
    var sweepAngle = -1f
    private var active = false
    private var progress = 0f
    private var rotation = 0f
    private var lastFrameTime = 0L

    /**
     * Changing state resets lastFrameTime so the first delta counts from now. Repeating the same
     * state only requests a frame while spinning or still fading.
     */
    fun setSpinning(value: Boolean) {
        if (active != value) {
            active = value
            lastFrameTime = SystemClock.uptimeMillis()
            hostView.postInvalidateOnAnimation()
        } else if (value || progress > 0.004f) {
            hostView.postInvalidateOnAnimation()
        }
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Only the fill and border paints take the alpha and filter. arcPaint's alpha is set on each
     * draw from the animation.
     */
    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
    }

    override fun draw(canvas: Canvas) {
        val drawBounds = bounds
        if (drawBounds.isEmpty) return
        // The rect is inset by half the stroke so the border stays inside bounds.
        val inset = strokeWidth * 0.5f
        val rect = this.insetRect
        rect.set(drawBounds.left + inset, drawBounds.top + inset, drawBounds.right - inset, drawBounds.bottom - inset)
        canvas.drawRoundRect(rect, radius, radius, fillPaint)
        strokePaint.color = when {
            highlighted -> Color.parseColor(if (dark) "#4238BDF8" else "#541D4ED8")
            dark -> Color.parseColor("#2EFFDEC6")
            else -> 0xFFCBD5E1.toInt()
        }
        canvas.drawRoundRect(rect, radius, radius, strokePaint)

        // Below 0.004 the spinning arc counts as fully faded.
        if (!active && progress <= 0.004f) {
            val completedOffset = sweepAngle
            if (completedOffset in 0f..1f) {
                // sin(π·t) fades the idle arc in and out. At t = 0.5 alpha is 255, at 0.1 it is
                // about 79, and at 0 or 1 it is 0.
                val alphaValue = (
                    (sin(completedOffset * PI).toFloat().coerceIn(0f, 1f) * 255f).roundToInt()
                ).coerceIn(0, 255)
                if (alphaValue > 2) {
                    shaderMatrix.setRotate((completedOffset * 360f) % 360f, 0f, 0f)
                    shaderMatrix.postTranslate(drawBounds.exactCenterX(), drawBounds.exactCenterY())
                    sweepGradient.setLocalMatrix(shaderMatrix)
                    arcPaint.shader = sweepGradient
                    arcPaint.alpha = alphaValue
                    canvas.drawRoundRect(rect, radius, radius, arcPaint)
                }
            }
            return
        }

        val now = SystemClock.uptimeMillis()
        // The frame step is capped at 64 ms so a stalled frame doesn't jump the animation. With no
        // previous frame, a 16 ms step is assumed.
        val delta = if (lastFrameTime > 0L) (now - lastFrameTime).coerceIn(0L, 64L) / 1000f else 0.016f
        lastFrameTime = now
        // Fade-in takes 0.42 s and fade-out 0.68 s. A 16 ms frame adds about 0.038 while active.
        progress = if (active) {
            (progress + delta / 0.42f).coerceIn(0f, 1f)
        } else {
            (progress - delta / 0.68f).coerceIn(0f, 1f)
        }
        // The arc turns 72 degrees per second, one full turn every 5 s.
        rotation = (rotation + delta * 72f) % 360f

        // This is smoothstep easing: progress 0.5 stays 0.5, and 0.25 becomes about 0.156.
        val easedProgress = progress * progress * (3f - 2f * progress)
        val alphaValue = (255f * easedProgress).roundToInt().coerceIn(0, 255)
        if (alphaValue > 2) {
            shaderMatrix.setRotate(rotation, 0f, 0f)
            shaderMatrix.postTranslate(drawBounds.exactCenterX(), drawBounds.exactCenterY())
            sweepGradient.setLocalMatrix(shaderMatrix)
            arcPaint.shader = sweepGradient
            arcPaint.alpha = alphaValue
            canvas.drawRoundRect(rect, radius, radius, arcPaint)
        }
        // Once faded out, lastFrameTime is cleared so a later frame falls back to the 16 ms
        // default.
        if (active || progress > 0.004f) hostView.postInvalidateOnAnimation() else lastFrameTime = 0L
    }
}
