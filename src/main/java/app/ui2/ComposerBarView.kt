package app.ui2

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The prompt capsule, drawn in code: a plus button on the left, the status or hint in the middle
 * and the microphone on the right. A tap lands on one of the three zones; a drag downwards
 * dismisses. The voice overlay shows it floating when AssistActivity could not be opened.
 */
class ComposerBarView(context: Context) : View(context) {

    /** 1 when fully shown; the show and hide animations move it (the capsule scales with it). */
    var visibilityPhase = 1f

    /** How far below its place the capsule is drawn while it slides in or out, in px. */
    var hideOffset = 0f

    /** 0 for the capsule, 1 when morphed into a typing field; set by the typing morph listeners. */
    var expandPhase = 0f

    /** Told of every step of the typing morph. */
    var onTypingMorphUpdate: ((Float) -> Unit)? = null

    private var floatingOverlay = false
    private var onPlusClick: (() -> Unit)? = null
    private var onSwipeDownDismiss: (() -> Unit)? = null
    private var onPromptClick: ((ComposerBarView) -> Unit)? = null
    private var onMicClick: ((ComposerBarView) -> Unit)? = null

    private var statusText = ""
    private var listening = false
    private var voiceLevel = 0f
    private var animator: ValueAnimator? = null

    // Touch: which zone is pressed (-1 none, 0 plus, 1 prompt, 2 mic) and where the press began.
    private var pressedZone = -1
    private var downX = 0f
    private var downY = 0f
    private var dragging = false

    private val density = context.resources.displayMetrics.density
    private val capsulePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 15f * density }
    private val rect = RectF()

    private fun dp(v: Float): Float = v * density

    fun setFloatingOverlayMode(floating: Boolean) {
        floatingOverlay = floating
        requestLayout()
        invalidate()
    }

    fun setOnPlusClick(action: () -> Unit) { onPlusClick = action }

    fun setOnSwipeDownDismiss(action: () -> Unit) { onSwipeDownDismiss = action }

    fun setOnPromptClick(action: (ComposerBarView) -> Unit) { onPromptClick = action }

    fun setOnMicClick(action: (ComposerBarView) -> Unit) { onMicClick = action }

    /** Shows what the voice is doing: the live transcript while listening, else the status. */
    fun applySnapshot(s: DaniUiSnapshot) {
        listening = s.isAwake || s.state == "listening"
        voiceLevel = s.voiceLevel.coerceIn(0f, 1f)
        statusText = when {
            s.isSpeaking -> s.subtitle.ifBlank { Localizer.localize(context, "Dani đang trả lời...", "Dani is answering...") }
            s.state == "thinking" -> s.daniTask.ifBlank { Localizer.localize(context, "Đang xử lý...", "Thinking...") }
            listening -> s.liveTranscript.ifBlank { Localizer.localize(context, "Đang lắng nghe...", "Listening...") }
            else -> Localizer.localize(context, "Hỏi Dani bất cứ điều gì", "Ask Dani anything")
        }
        postInvalidateIfVisible()
    }

    /** Slides the capsule in, or out without a callback. */
    fun animateVisibility(show: Boolean) {
        cancelAnimations()
        if (!show) {
            startSlideOut(null)
            return
        }
        visibility = VISIBLE
        // A capsule that is already in place only settles; a hidden one rises from below.
        val fromY = if (alpha >= 1f && hideOffset == 0f) 0f else dp(24f)
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 320L
            addUpdateListener(FadeAnimatorListener(this@ComposerBarView, if (fromY == 0f) visibilityPhase else 0.15f, fromY, if (fromY == 0f) alpha else 0f))
            addListener(CancelAwareAnimatorListener(this@ComposerBarView))
            start()
        }
    }

    /** Slides the capsule out and runs [end] when it has gone (not when cancelled). */
    fun animateOut(end: () -> Unit) {
        cancelAnimations()
        startSlideOut(end)
    }

    private fun startSlideOut(end: (() -> Unit)?) {
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 200L
            interpolator = AnimUtils.easeIn
            addUpdateListener(SlideAnimatorListener(this@ComposerBarView, visibilityPhase, hideOffset, dp(28f), alpha))
            if (end != null) addListener(CancelAwareEndListener(this@ComposerBarView, end))
            start()
        }
    }

    fun cancelAnimations() {
        animator?.cancel()
        animator = null
    }

    fun postInvalidateIfVisible() {
        if (visibility == VISIBLE) postInvalidateOnAnimation()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = dp(if (floatingOverlay) 76f else 60f).roundToInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    /** The capsule's bounds: inset on the sides when floating, scaled by [visibilityPhase]. */
    private fun capsule(): RectF {
        val side = dp(if (floatingOverlay) 14f else 8f)
        val top = dp(if (floatingOverlay) 10f else 6f)
        rect.set(side, top, width - side, height - top)
        val scale = 0.9f + 0.1f * visibilityPhase.coerceIn(0f, 1f)
        val cx = rect.centerX()
        val halfW = rect.width() / 2f * scale
        rect.left = cx - halfW
        rect.right = cx + halfW
        return rect
    }

    /** 0 plus, 2 microphone, 1 anywhere else on the capsule. */
    private fun zoneAt(x: Float): Int {
        val r = capsule()
        val button = r.height()
        return when {
            x < r.left + button -> 0
            x > r.right - button -> 2
            else -> 1
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dark = ThemeColors.isDarkMode(context)
        val r = capsule()
        val radius = r.height() / 2f
        capsulePaint.color = if (dark) 0xF0111622.toInt() else 0xF5FFFFFF.toInt()
        canvas.drawRoundRect(r, radius, radius, capsulePaint)
        strokePaint.strokeWidth = dp(1f)
        strokePaint.color = if (dark) 0x6638BDF8 else 0xFFCBD5E1.toInt()
        canvas.drawRoundRect(r, radius, radius, strokePaint)

        val button = r.height() - dp(12f)
        val cy = r.centerY()
        val iconColor = ThemeColors.textPrimary(dark)
        // Plus on the left.
        val plusCx = r.left + dp(6f) + button / 2f
        buttonPaint.color = if (pressedZone == 0) (if (dark) 0x33FFFFFF else 0x1A0F172A) else Color.TRANSPARENT
        canvas.drawCircle(plusCx, cy, button / 2f, buttonPaint)
        drawIcon(canvas, IconType.PLUS, iconColor, plusCx, cy)
        // Microphone on the right, its ring swelling with the voice level while listening.
        val micCx = r.right - dp(6f) - button / 2f
        buttonPaint.color = 0xFFFB923C.toInt()
        val swell = if (listening) dp(4f) * voiceLevel else 0f
        if (listening) {
            buttonPaint.alpha = 70
            canvas.drawCircle(micCx, cy, button / 2f + dp(3f) + swell, buttonPaint)
            buttonPaint.alpha = 255
        }
        if (pressedZone == 2) buttonPaint.alpha = 200
        canvas.drawCircle(micCx, cy, button / 2f, buttonPaint)
        buttonPaint.alpha = 255
        drawIcon(canvas, IconType.MIC, Color.WHITE, micCx, cy)
        // Status or hint, cut to the room between the buttons.
        val textLeft = plusCx + button / 2f + dp(10f)
        val textRight = micCx - button / 2f - dp(10f)
        textPaint.color = if (listening) iconColor else ThemeColors.textSecondary(dark)
        val shown = TextUtils.ellipsize(statusText, textPaint, (textRight - textLeft).coerceAtLeast(0f), TextUtils.TruncateAt.START).toString()
        canvas.drawText(shown, textLeft, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
    }

    private fun drawIcon(canvas: Canvas, type: IconType, color: Int, cx: Float, cy: Float) {
        val size = dp(20f).roundToInt()
        val icon = IconDrawable(type, color, size, dp(1.8f))
        icon.setBounds((cx - size / 2f).roundToInt(), (cy - size / 2f).roundToInt(), (cx + size / 2f).roundToInt(), (cy + size / 2f).roundToInt())
        icon.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
                pressedZone = zoneAt(event.x)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - downY
                // A mostly downward drag becomes a swipe; the capsule follows the finger.
                if (!dragging && dy > dp(12f) && dy > abs(event.x - downX)) {
                    dragging = true
                    pressedZone = -1
                    invalidate()
                }
                if (dragging) translationY = (dy * 0.6f).coerceAtLeast(0f)
            }
            MotionEvent.ACTION_UP -> {
                val zone = pressedZone
                pressedZone = -1
                invalidate()
                if (dragging) {
                    dragging = false
                    if (event.y - downY > dp(48f)) onSwipeDownDismiss?.invoke()
                    else animate().translationY(0f).setDuration(150L).start()
                    return true
                }
                when (zone) {
                    0 -> onPlusClick?.invoke()
                    1 -> onPromptClick?.invoke(this)
                    2 -> onMicClick?.invoke(this)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Also sent by the overlay after a click, to clear the pressed look.
                pressedZone = -1
                if (dragging) {
                    dragging = false
                    animate().translationY(0f).setDuration(150L).start()
                }
                invalidate()
            }
        }
        return true
    }
}
