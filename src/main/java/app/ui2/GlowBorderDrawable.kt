/*
 * Draws an animated rounded-rectangle border on a LinearLayout: a sweep gradient rotates around
 * the bounds' center while a progress value from 0 to 1 fades the stroke in and out. setActive
 * drives progress through animateTo's ValueAnimator. draw paints the border and asks for another
 * frame through scheduleFrame, and canRender ends that loop once the border is inactive and faded,
 * or the host is hidden or detached. onBoundsChange must run before anything is drawn, because the
 * path stays empty until then. reset tears down the animator, the pending frame and the attach
 * listener.
 */
package app.ui2

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout

class GlowBorderDrawable(
    val host: LinearLayout,
    topLeftRadius: Float,
    cornerRadius: Float,
    val strokeWidth: Float,
    val canRenderCheck: () -> Boolean,
    val onHideCallback: () -> Unit,
    val onFinishCallback: () -> Unit
) : Drawable() {

    val paint: Paint
    /**
     * Alpha set through setAlpha is kept apart from paint.alpha, because draw scales it by
     * progress on every frame.
     */
    private var alpha = 255
    internal var active = false
    var progress = 0f
    val interpolator = AccelerateDecelerateInterpolator()
    var animator: ValueAnimator? = null
    /**
     * Guards against posting frameCallback again while one is already pending.
     */
    var frameScheduled = false
    /**
     * Eight values give an x and y radius per corner in Path order: top-left, top-right,
     * bottom-right, bottom-left. Only the top-left corner uses topLeftRadius.
     */
    val radii = floatArrayOf(
        topLeftRadius, topLeftRadius,
        cornerRadius, cornerRadius,
        cornerRadius, cornerRadius,
        cornerRadius, cornerRadius
    )
    val path = Path()
    private val bounds = RectF()
    val matrix = Matrix()
    val sweepShader: SweepGradient
    /**
     * Reference time for the rotation angle in draw, so the gradient turns with elapsed time
     * rather than by frame count.
     */
    val startTime = SystemClock.uptimeMillis()

    val frameCallback = PostedRunnable(this, 10)

    internal val attachListener = AttachStateListener(this, 1)

    init {
        val ctx = host.context
        val themeMode = PairingStore.getAppThemeMode(ctx)
        val isDark = themeMode == "dark" ||
                (themeMode != "light" && (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)

        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = this@GlowBorderDrawable.strokeWidth
        }
        // The gradient is centered at the origin, and draw moves it to the bounds' center through
        // the local matrix. Both palettes share the same stop positions.
        sweepShader = SweepGradient(
            0f, 0f,
            if (isDark) {
                intArrayOf(
                    Color.parseColor("#18FFDEC6"),
                    Color.parseColor("#18FFDEC6"),
                    Color.parseColor("#88FBBF24"),
                    Color.parseColor("#D8FEF3C7"),
                    Color.parseColor("#FFFFFFFF"),
                    Color.parseColor("#D8FEF3C7"),
                    Color.parseColor("#B8FB9E58"),
                    Color.parseColor("#18FFDEC6")
                )
            } else {
                intArrayOf(
                    Color.parseColor("#241D4ED8"),
                    Color.parseColor("#241D4ED8"),
                    Color.parseColor("#883B82F6"),
                    Color.parseColor("#D81D4ED8"),
                    Color.parseColor("#FF6D28D9"),
                    Color.parseColor("#D8F97316"),
                    Color.parseColor("#B8FB923C"),
                    Color.parseColor("#241D4ED8")
                )
            },
            floatArrayOf(0f, 0.50f, 0.64f, 0.74f, 0.80f, 0.86f, 0.94f, 1f)
        )
        // Registered here and removed in reset.
        host.addOnAttachStateChangeListener(attachListener)
    }

    fun animateTo(target: Float, duration: Long) {
        // The new animation starts from the current progress, so reversing in the middle of a fade
        // continues from where it is instead of jumping.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(this.progress, target).apply {
            this.duration = duration
            interpolator = this@GlowBorderDrawable.interpolator
            addUpdateListener(MultiAnimatorUpdateListener(this@GlowBorderDrawable, 5))
            addListener(MorphAnimationEndListener(this@GlowBorderDrawable, target, 1))
            start()
        }
    }

    fun canRender(): Boolean {
        // Frames continue while the border is active, or while it fades out above 0.002, and only
        // while the host and its window are shown.
        return (active || progress > 0.002f) &&
                canRenderCheck() &&
                host.isAttachedToWindow &&
                host.windowVisibility == View.VISIBLE &&
                host.visibility == View.VISIBLE &&
                host.isShown
    }

    fun scheduleFrame() {
        if (frameScheduled || !canRender()) return
        frameScheduled = true
        host.postOnAnimation(frameCallback)
    }

    fun cancelFrame() {
        if (!frameScheduled) return
        frameScheduled = false
        host.removeCallbacks(frameCallback)
    }

    fun reset() {
        active = false
        progress = 0f
        animator?.cancel()
        animator = null
        cancelFrame()
        host.removeOnAttachStateChangeListener(attachListener)
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn before onBoundsChange builds the path, or when progress is 0.004 or
        // less.
        if (path.isEmpty || progress <= 0.004f) return
        val boundsRect = getBounds()
        val cx = boundsRect.exactCenterX()
        val cy = boundsRect.exactCenterY()
        // At 0.056 degrees per millisecond, one full turn takes about 6.4 s (360 / 0.056 ≈ 6429
        // ms).
        val angle = (SystemClock.uptimeMillis() - startTime) * 0.056f % 360f
        // Rotating about the origin first and then translating makes the gradient spin around the
        // bounds' center.
        matrix.setRotate(angle, 0f, 0f)
        matrix.postTranslate(cx, cy)
        sweepShader.setLocalMatrix(matrix)
        paint.shader = sweepShader
        // For example, alpha 200 at progress 0.5 gives 100.
        paint.alpha = (progress * alpha).toInt().coerceIn(0, 255)
        canvas.drawPath(path, paint)
        // Each draw requests the next frame, which keeps the rotation going until canRender
        // returns false.
        scheduleFrame()
    }

    override fun setAlpha(i: Int) {
        alpha = i.coerceIn(0, 255)
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(filter: ColorFilter?) {
        paint.colorFilter = filter
    }

    fun setActive(newActiveState: Boolean) {
        if (active == newActiveState) {
            // If the border is already active but not fully shown and not animating, the fade-in
            // restarts over 440 ms.
            if (newActiveState && progress < 0.999f && animator?.isRunning != true) {
                animateTo(1f, 440L)
            }
            return
        }
        active = newActiveState
        if (newActiveState) {
            // The remaining distance sets the time. From progress 0.25 this gives 330 ms, while
            // from 0.9 it would be 44 ms and is raised to 120.
            val duration = ((1f - progress) * 440).toLong().coerceAtLeast(120L)
            animateTo(1f, duration)
            host.invalidate()
            scheduleFrame()
        } else {
            // When the border is nearly invisible or the host is detached, the fade-out is
            // skipped: progress snaps to 0, the frame is cancelled and onFinishCallback runs, then
            // onHideCallback runs after invalidating.
            if (progress <= 0.004f || !host.isAttachedToWindow) {
                animator?.cancel()
                progress = 0f
                if (!active && 0f <= 0.002f) {
                    progress = 0f
                    cancelFrame()
                    onFinishCallback()
                }
                host.invalidate()
                onHideCallback()
            } else {
                // From progress 0.5 the fade-out takes 220 ms, while from 0.2 it would be 88 ms
                // and is raised to 140.
                val duration = (progress * 440).toLong().coerceAtLeast(140L)
                animateTo(0f, duration)
            }
        }
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // The stroke is centered on the path, so insetting by half its width keeps it inside the
        // bounds. A stroke of 4 insets each side by 2.
        val half = strokeWidth * 0.5f
        this.bounds.set(
            bounds.left.toFloat() + half,
            bounds.top.toFloat() + half,
            bounds.right.toFloat() - half,
            bounds.bottom.toFloat() - half
        )
        path.reset()
        // Bounds that are too small after the inset leave the path empty, which draw skips.
        if (this.bounds.width() > 0f && this.bounds.height() > 0f) {
            path.addRoundRect(this.bounds, radii, Path.Direction.CW)
        }
    }
}
