/*
 * A custom on/off switch drawn on a canvas as a pill track and a round thumb. Their position and
 * colours follow progress, from 0 for off to 1 for on. Clicking flips checked through setChecked,
 * which either jumps progress to its target or animates it over 170 ms. It calls onCheckedChange
 * when notify is set. Colours come from a light or dark pair chosen once at construction, and the
 * view always measures 42 by 24 dp.
 */
package app.ui2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.roundToInt

internal class ToggleSwitch(context: Context, checked: Boolean) : View(context) {
    var onCheckedChange: ((Boolean) -> Unit)? = null

    private var checked: Boolean = checked
    /**
     * Public and drives drawing; setChecked keeps it in step with checked.
     */
    var progress: Float = (if (checked) 1f else 0f)
    private var animator: ValueAnimator? = null
    private val trackRect: RectF = RectF()
    private val trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val thumbPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val dark: Boolean = ThemeColors.isDarkMode(context)
    private val trackOffColor: Int = if (dark) -14801872 else -3418655
    private val trackOnColor: Int = if (dark) -13058568 else -16612153
    private val thumbOffColor: Int = if (dark) -7035976 else -10193781
    private val thumbOnColor: Int = if (dark) -16316403 else -1

    init {
        isClickable = true
        isFocusable = true
        setOnClickListener {
            setChecked(!this.checked, animate = true, notify = true)
        }
    }

    fun setChecked(value: Boolean, animate: Boolean, notify: Boolean) {
        // Same value with no animation running only notifies. A running animation falls through
        // and is restarted toward the value.
        if (checked == value && animator?.isRunning != true) {
            if (notify) onCheckedChange?.invoke(checked)
            return
        }
        checked = value
        val target = if (checked) 1f else 0f
        animator?.cancel()
        // Without animation, or while detached, progress jumps straight to the target.
        if (!animate || !isAttachedToWindow) {
            progress = target
            invalidate()
        } else {
            // Starts from the current progress, so reversing mid-animation continues from where
            // the thumb is.
            val next: ValueAnimator = ValueAnimator.ofFloat(progress, target).apply {
                duration = 170L
                interpolator = AnimUtils.easeOutExpo
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
            }
            animator = next
            next.start()
        }
        // The listener fires with the new state immediately, before any animation finishes.
        if (notify) onCheckedChange?.invoke(checked)
    }

    override fun onDraw(canvas: Canvas) {
        val width: Float = getWidth().toFloat()
        val height: Float = getHeight().toFloat()
        if (width <= 0f || height <= 0f) {
            return
        }
        val t: Float = progress.coerceIn(0f, 1f)
        trackRect.set(0f, 0f, width, height)
        val radius: Float = height * 0.5f
        trackPaint.color = blendColor(trackOffColor, trackOnColor, t)
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint)

        // The thumb sits 3 dp inside the track: at density 1 and 24 high, thumbRadius = (24 - 6) /
        // 2 = 9, travelling from x 12 to 30 on a 42-wide track.
        val sidePadding: Float = resources.displayMetrics.density * 3f
        val diameter: Float = sidePadding * 2f
        val thumbRadius: Float = (height - diameter) * 0.5f
        val thumbMinX: Float = sidePadding + thumbRadius
        val thumbMaxX: Float = width - sidePadding - thumbRadius
        val thumbCenterX: Float = thumbMinX + ((thumbMaxX - thumbMinX) * t)
        thumbPaint.color = blendColor(thumbOffColor, thumbOnColor, t)
        // The thumb is centred vertically at height / 2, reusing radius.
        canvas.drawCircle(thumbCenterX, radius, thumbRadius, thumbPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measure specs are ignored, so the size is fixed.
        val width: Int = (42f * resources.displayMetrics.density).roundToInt()
        val height: Int = (24f * resources.displayMetrics.density).roundToInt()
        setMeasuredDimension(width, height)
    }

    companion object {
        /**
         * Linear per-channel ARGB interpolation: halfway between 0 and 200 in a channel gives 100.
         */
        private fun blendColor(from: Int, to: Int, fraction: Float): Int {
            val t: Float = fraction.coerceIn(0f, 1f)
            val a: Int = (Color.alpha(from) + ((Color.alpha(to) - Color.alpha(from)) * t)).roundToInt()
            val r: Int = (Color.red(from) + ((Color.red(to) - Color.red(from)) * t)).roundToInt()
            val g: Int = (Color.green(from) + ((Color.green(to) - Color.green(from)) * t)).roundToInt()
            val b: Int = (Color.blue(from) + ((Color.blue(to) - Color.blue(from)) * t)).roundToInt()
            return Color.argb(a, r, g, b)
        }
    }
}
