package app.ui2

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import android.widget.Toast

/**
 * The text of a chat message. Web links in it are tappable: a tap asks Open / Copy ([LinkSpan]),
 * a long press copies at once. While Dani reads the
 * message aloud, the part being read is highlighted: the view listens to [StateBroadcaster] while
 * it is on screen, and the TTS id it hears picks the range of [message] that clip reads.
 */
class SelectableTextView(context: Context) : TextView(context) {
    /** Links and the highlight take the dark theme's colours. */
    var darkTheme = false
    /** The message shown; its TTS segments map each reply clip to a range of its text. */
    var message: DaniMessage? = null
        private set

    var pressedSpan: ClickableSpan? = null
    var longPressFired = false
    private val longPress = PressRunnable(this, 1)

    /** Strength of the highlight (0..1): it comes in while a clip of this message plays. */
    var progress = 0f
    /** The range being read fades in as this goes to 1; the one read before fades out. */
    var fadeProgress = 1f
    var revealStart = 0
    var revealEnd = 0
    var previousStart = 0
    var previousEnd = 0
    /** A clip of this message is playing. */
    var revealing = false
    /** The TTS id of the range highlighted, -1 for none. */
    var activeId = -1
    var tickScheduled = false
    var tickerRunning = false
    /** Redraws each frame while the highlight comes in or fades out. */
    val ticker = PressRunnable(this, 0)
    private val holder = SourceHolder(this)
    private var progressAnimator: ValueAnimator? = null
    private var fadeAnimator: ValueAnimator? = null
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlightPath = Path()

    /** Shows [m]'s text with its links made tappable. */
    fun bind(m: DaniMessage) {
        message = m
        revealing = false
        activeId = -1
        progress = 0f
        revealStart = 0
        revealEnd = 0
        previousStart = 0
        previousEnd = 0
        val spans = SpannableString(m.text)
        for (match in LINK.findAll(m.text)) {
            // Closing punctuation after a link belongs to the sentence.
            val url = match.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '"', '\'')
            if (url.length < 5) continue
            spans.setSpan(LinkSpan(this, url), match.range.first, match.range.first + url.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = spans
    }

    fun copyLink(url: String) {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("link", url))
        Toast.makeText(context, Localizer.localize(context, "Đã sao chép liên kết", "Link copied"), Toast.LENGTH_SHORT).show()
    }

    /**
     * Touches on a link are the link's; any other touch goes to the bubble around the text (its
     * tap and long press), since the text view itself is not clickable.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val span = spanAt(event.x, event.y)
                if (span != null) {
                    pressedSpan = span
                    longPressFired = false
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> if (pressedSpan != null) {
                // Sliding off the link drops the press.
                if (spanAt(event.x, event.y) !== pressedSpan) releasePress()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val span = pressedSpan
                if (span != null) {
                    releasePress()
                    // A long press already copied the link.
                    if (!longPressFired) span.onClick(this)
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> if (pressedSpan != null) {
                releasePress()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun releasePress() {
        removeCallbacks(longPress)
        pressedSpan = null
    }

    private fun spanAt(x: Float, y: Float): ClickableSpan? {
        val layout = layout ?: return null
        val spanned = text as? Spanned ?: return null
        val line = layout.getLineForVertical((y - totalPaddingTop + scrollY).toInt())
        val lx = x - totalPaddingLeft + scrollX
        if (lx < layout.getLineLeft(line) || lx > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, lx)
        return spanned.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    /**
     * [level] is the TTS id playing while [active]. A clip of this message highlights its range
     * (the previous range fades out as it comes in); anything else ends the highlight.
     */
    fun highlightLink(level: Int, active: Boolean) {
        val range = if (active) message?.findTtsRange(level) else null
        if (range == null) {
            if (revealing) {
                revealing = false
                animateProgress(0f)
            }
            return
        }
        if (revealing && activeId == level) return
        fadeAnimator?.cancel()
        val len = length()
        previousStart = if (revealing) revealStart else 0
        previousEnd = if (revealing) revealEnd else 0
        revealStart = range.first.coerceIn(0, len)
        revealEnd = range.second.coerceIn(revealStart, len)
        activeId = level
        revealing = true
        fadeProgress = 0f
        fadeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220L
            addUpdateListener(ValueAnimUpdateListener(this@SelectableTextView, 1))
            addListener(MultiAnimatorListener(this@SelectableTextView, 1))
            start()
        }
        animateProgress(1f)
        scheduleFrame()
    }

    private fun animateProgress(to: Float) {
        progressAnimator?.cancel()
        progressAnimator = ValueAnimator.ofFloat(progress, to).apply {
            duration = 260L
            addUpdateListener(ValueAnimUpdateListener(this@SelectableTextView, 0))
            // Faded out with nothing new to read: the highlight state is cleared.
            addListener(MorphAnimationEndListener(this@SelectableTextView, to, 2))
            start()
        }
    }

    fun shouldAnimate(): Boolean =
        isAttachedToWindow && isShown && (progressAnimator?.isRunning == true || fadeAnimator?.isRunning == true)

    fun scheduleFrame() {
        if (tickScheduled && tickerRunning) return
        tickScheduled = true
        tickerRunning = true
        postOnAnimation(ticker)
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        if (layout != null && progress > 0f && (revealEnd > revealStart || previousEnd > previousStart)) {
            val rgb = if (darkTheme) 0xFDBA74 else 0xF97316
            canvas.save()
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            drawRange(canvas, layout, previousStart, previousEnd, progress * (1f - fadeProgress), rgb)
            drawRange(canvas, layout, revealStart, revealEnd, progress * fadeProgress, rgb)
            canvas.restore()
        }
        super.onDraw(canvas)
    }

    private fun drawRange(canvas: Canvas, layout: Layout, start: Int, end: Int, strength: Float, rgb: Int) {
        if (end <= start || strength <= 0.01f) return
        highlightPath.reset()
        layout.getSelectionPath(start, end, highlightPath)
        highlightPaint.color = ((strength.coerceIn(0f, 1f) * 0x59).toInt() shl 24) or rgb
        canvas.drawPath(highlightPath, highlightPaint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StateBroadcaster.listeners.add(holder)
        // A reply already being read when this row was built.
        if (StateBroadcaster.active) highlightLink(StateBroadcaster.currentLevel, true)
    }

    override fun onDetachedFromWindow() {
        StateBroadcaster.listeners.remove(holder)
        releasePress()
        fadeAnimator?.cancel()
        progressAnimator?.cancel()
        removeCallbacks(ticker)
        tickScheduled = false
        super.onDetachedFromWindow()
    }

    private companion object {
        /** http(s) and www. links, up to the next space or quote. */
        val LINK = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"]+""")
    }
}
