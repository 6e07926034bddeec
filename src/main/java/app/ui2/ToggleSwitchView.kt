/*
 * Draws a custom on/off switch whose track color, thumb color and thumb position all follow one
 * progress value running from 0 for off to 1 for on. A click goes through setChecked, which
 * animates progress to the new end while the view is attached, jumps to it while detached, and can
 * then pass the new state to checkedListener. onMeasure always asks for 44 by 25 dp, whatever the
 * parent offers.
 */
package app.ui2

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.roundToInt

class ToggleSwitchView(activity: Activity, initialChecked: Boolean) : View(activity) {
    var checked = initialChecked
        private set
    /**
     * Starts at the end that matches initialChecked; during an animation it holds the in-between
     * value that onDraw uses.
     */
    var progress = if (initialChecked) 1f else 0f
    private var animator: ValueAnimator? = null
    private val trackRect = RectF()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackOffColor: Int
    private val trackOnColor: Int
    private val thumbOffColor: Int
    private val thumbOnColor: Int

    var checkedListener: MainLambda? = null

    /** Read by UpdateBannerRunnable, which keeps the settings switches in step with the snapshot. */
    val isChecked: Boolean get() = checked

    init {
        trackPaint.style = Paint.Style.FILL
        thumbPaint.style = Paint.Style.FILL
        val isDark = app.ui2.ThemeColors.isDarkMode(activity)
        trackOffColor = if (isDark) 0xFF1E2430.toInt() else 0xFFCBD5E1.toInt()
        trackOnColor = if (isDark) 0xFF38BDF8.toInt() else 0xFF0284C7.toInt()
        thumbOffColor = if (isDark) 0xFF94A3B8.toInt() else 0xFF64748B.toInt()
        thumbOnColor = if (isDark) 0xFF07080D.toInt() else 0xFFFFFFFF.toInt()
        isClickable = true
        isFocusable = true
        setOnClickListener { setChecked(!checked, true) }
    }

    fun setChecked(value: Boolean, notifyListener: Boolean) {
        // With the same value and no animation running there is nothing to redraw, but the
        // listener is still called when asked, even for this no-op.
        if (checked == value && animator?.isRunning != true) {
            if (notifyListener) checkedListener?.invoke(this.checked)
            return
        }
        checked = value
        val target = if (checked) 1f else 0f
        // Cancelling first lets a quick second toggle start from the current in-between progress
        // instead of snapping to an end.
        animator?.cancel()
        // A detached view gets no animation frames, so progress is set straight to the end value.
        if (!isAttachedToWindow) {
            progress = target
            invalidate()
        } else {
            // Animates from wherever progress is now, so a reversal partway through takes less
            // distance but keeps the full duration.
            val anim = ValueAnimator.ofFloat(progress, target).apply {
                duration = 175L
                interpolator = AnimUtils.easeOutExpo
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
            }
            anim.start()
            animator = anim
        }
        // The listener gets the new state at once, before the animation has finished.
        if (notifyListener) {
            checkedListener?.invoke(this.checked)
        }
    }

    /**
     * Cancelling stops the update listener from invalidating a detached view; the switch then
     * shows its end state, as one set while detached does.
     */
    override fun onDetachedFromWindow() {
        animator?.cancel()
        progress = if (checked) 1f else 0f
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Nothing is drawn before layout gives the view a size.
        if (w <= 0f || h <= 0f) return
        val trackRadius = h * 0.5f
        trackRect.set(0f, 0f, w, h)
        trackPaint.color = AnimUtils.blendColor(trackOffColor, trackOnColor, progress)
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, trackPaint)

        // Example at density 2 with an 88 by 50 px view: inset 6.2, thumb radius 18.8, and the
        // thumb center runs from 25 to 63, so a progress of 0.5 puts it at 44.
        val inset = 3.1f * resources.displayMetrics.density
        val thumbRadius = (h - inset * 2f) * 0.5f
        val thumbLeft = inset + thumbRadius
        val thumbRight = w - inset - thumbRadius
        val thumbCenterX = thumbLeft + (thumbRight - thumbLeft) * progress
        thumbPaint.color = AnimUtils.blendColor(thumbOffColor, thumbOnColor, progress)
        canvas.drawCircle(thumbCenterX, trackRadius, thumbRadius, thumbPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            (44f * density).roundToInt(),
            (25f * density).roundToInt()
        )
    }
}
