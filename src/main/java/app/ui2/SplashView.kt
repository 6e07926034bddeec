/*
 * Draws a full-screen animated splash: a two-word wordmark whose letters slide in one by one, a
 * sparkle that travels along it with a trail, particle bursts, orbiting satellites and a status
 * diamond, all over a themed background and glow. onDraw drives everything. Each frame it turns
 * uptime into overlapping envelopes (lockup, sheen, letters, bursts, slide) and draws into a
 * canvas that is translated and scaled between the centered wordmark and the target view's
 * position. Gradient shaders of radius 1 are built once and reused by scaling the canvas before
 * drawing unit circles. From 2000 ms the listener gets position updates, and outside intro mode
 * the view stops drawing and posts options.run() once the slide ends.
 */
package app.ui2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextPaint
import android.util.TypedValue
import android.view.View
import android.view.animation.PathInterpolator
import kotlin.math.roundToInt
import app.ui.ViewHelpers
import com.cysarel.MainActivity
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

internal class SplashView(
    activity: MainActivity,
    private val target: BrandView,
    private val intro: Boolean,
    private val quick: Boolean,
    private val listener: RevealAnimation,
    val options: DeferredAction3,
) : View(activity) {

    /**
     * Dark mode applies when the stored theme is "dark", or when it is anything other than "light"
     * and the system reports night mode. Every color table below branches on this once at
     * construction, so a theme change needs a new view.
     */
    private val dark = PairingStore.getAppThemeMode(activity).let {
        it == "dark" ||
            (it != "light" && (activity.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES)
    }
    private val density = resources.displayMetrics.density

    /**
     * Cubic easing curves with endpoints at (0,0) and (1,1). easeOut drives the lockup and sparkle
     * path, easeLetter the per-letter entry, easeProgress the final slide, and easeFade the fades
     * and the glow entry.
     */
    private val easeOut = PathInterpolator(0.5f, 0f, 0.16f, 1f)
    private val easeLetter = PathInterpolator(0.46f, 0f, 0.16f, 1f)
    private val easeProgress = PathInterpolator(0.56f, 0f, 0.14f, 1f)
    private val easeFade = PathInterpolator(0.42f, 0f, 0.2f, 1f)

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Each flare shader is a radial gradient centered at the origin with radius 1, so one Paint
     * can draw glows of any size or aspect: callers translate, rotate and scale the canvas, then
     * draw a unit circle. In dark mode the ADD transfer mode makes overlapping flares brighten
     * instead of covering each other.
     */
    private val flamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        if (dark) xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        shader = RadialGradient(
            0f, 0f, 1f,
            if (dark) intArrayOf(
                Color.argb(255, 0xFF, 0xFD, 0xF9),
                Color.argb(198, 0xFE, 0xE0, 0xBA),
                Color.argb(84, 0xFB, 0x9E, 0x60),
                Color.argb(20, 0xEC, 0x78, 0xA2),
                Color.argb(0, 0xEC, 0x78, 0xA2),
            ) else intArrayOf(
                Color.argb(245, 0xF9, 0x73, 0x16),
                Color.argb(185, 0xEA, 0x58, 0x0C),
                Color.argb(88, 0xE1, 0x1D, 0x48),
                Color.argb(22, 0xE1, 0x1D, 0x48),
                Color.argb(0, 0xE1, 0x1D, 0x48),
            ),
            floatArrayOf(0f, 0.15f, 0.4f, 0.72f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    /**
     * Alternate flare palette, used by blue particles, the third word sparkle, older trail slices
     * and the middle satellite. It follows the same unit-radius scheme as flamePaint.
     */
    private val flameAltPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        if (dark) xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        shader = RadialGradient(
            0f, 0f, 1f,
            if (dark) intArrayOf(
                Color.argb(255, 0xFF, 0xFF, 0xFF),
                Color.argb(182, 0xFD, 0xE8, 0xD4),
                Color.argb(70, 0xF4, 0xA2, 0xC4),
                Color.argb(0, 0xF4, 0xA2, 0xC4),
            ) else intArrayOf(
                Color.argb(235, 0x1D, 0x4E, 0xD8),
                Color.argb(165, 0x6D, 0x28, 0xD9),
                Color.argb(65, 0x03, 0x69, 0xA1),
                Color.argb(0, 0x03, 0x69, 0xA1),
            ),
            floatArrayOf(0f, 0.17f, 0.48f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    /**
     * The first two stops are fully transparent, so only the band between 0.56 and 1 of the unit
     * radius shows, giving a ring around the flare rather than a disc.
     */
    private val haloPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        if (dark) xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        shader = RadialGradient(
            0f, 0f, 1f,
            if (dark) intArrayOf(
                Color.argb(0, 0xFF, 0xDC, 0xB9),
                Color.argb(0, 0xFF, 0xDC, 0xB9),
                Color.argb(44, 0xFE, 0xD7, 0xAA),
                Color.argb(30, 0xF0, 0x9E, 0xC6),
                Color.argb(0, 0xF0, 0x9E, 0xC6),
            ) else intArrayOf(
                Color.argb(0, 0xF9, 0x73, 0x16),
                Color.argb(0, 0xF9, 0x73, 0x16),
                Color.argb(40, 0xF9, 0x73, 0x16),
                Color.argb(28, 0x1D, 0x4E, 0xD8),
                Color.argb(0, 0x1D, 0x4E, 0xD8),
            ),
            floatArrayOf(0f, 0.56f, 0.74f, 0.88f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    /**
     * Mask gradient for the per-letter reveal, opaque at the origin and transparent at (1,1). With
     * CLAMP everything before the gradient line is fully opaque and everything past it fully
     * clear; sheenMatrix scales and moves it each frame.
     */
    private val sheenGradient = LinearGradient(
        0f,
        0f,
        1f,
        1f,
        intArrayOf(Color.WHITE, 0xD8FFFFFF.toInt(), 0x42FFFFFF, 0x00FFFFFF),
        floatArrayOf(0f, 0.28f, 0.68f, 1f),
        Shader.TileMode.CLAMP,
    )
    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        // DST_IN keeps the pixels already in the layer only as far as this paint's alpha reaches,
        // so a rectangle drawn with it erases the part of a letter the gradient edge has not yet
        // passed.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        shader = sheenGradient
    }
    private val sheenMatrix = Matrix()
    private val heyPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.LINEAR_TEXT_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.8f, resources.displayMetrics)
        color = if (dark) 0xFFB5A8AF.toInt() else 0xFF0F172A.toInt()
        letterSpacing = 0.01f
        typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.SANS_SERIF, 300, false) else Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    private val daniPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.LINEAR_TEXT_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19.4f, resources.displayMetrics)
        color = if (dark) 0xFFFFF8F2.toInt() else 0xFF1D4ED8.toInt()
        letterSpacing = -0.015f
        typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.SANS_SERIF, 600, false) else Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    /**
     * The two shadow paints have no color of their own. Their color comes from the shared
     * textGradient, and their alpha is set each frame while the sheen sweep runs.
     */
    private val heyShadowPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.LINEAR_TEXT_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18.8f, resources.displayMetrics)
        letterSpacing = 0.01f
        typeface = heyPaint.typeface
    }
    private val daniShadowPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG or TextPaint.LINEAR_TEXT_FLAG or TextPaint.SUBPIXEL_TEXT_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 19.4f, resources.displayMetrics)
        letterSpacing = -0.015f
        typeface = daniPaint.typeface
    }
    /**
     * Shared sheen band for both shadow paints, assigned in init. onDraw moves it through its
     * local matrix, so both words see the same band position.
     */
    private val textGradient: LinearGradient
    private val skewMatrix = Matrix()
    private var sheenWidth = 40f * density
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val diamondPath = Path()
    private val windowLocation = IntArray(2)
    private val anchorLocation = IntArray(2)
    /**
     * The letters of both words. isNameLetter, letterX and letterWidths are parallel arrays with
     * the same indexing: 0 to 2 for "Hey" and 3 to 6 for the second word.
     */
    private val letters = arrayOf("H", "e", "y", "D", "a", "n", "i")
    private val isNameLetter = booleanArrayOf(false, false, false, true, true, true, true)
    private val letterX = FloatArray(7)
    private val letterWidths = FloatArray(7)
    /**
     * Start time in milliseconds of each letter's entry. Each entry lasts letterStep, so the last
     * letter settles at 1115 + 650 = 1765 ms, after which onDraw draws both words whole.
     */
    private val letterStarts = floatArrayOf(650f, 735f, 815f, 905f, 980f, 1050f, 1115f)
    private val letterStep = 650f
    /**
     * Uptime of the first frame that gets past the size check; zero means the clock has not
     * started.
     */
    private var startUptime = 0L
    /**
     * Starts true in intro mode. While true, slide progress is forced to zero and the finishing
     * check is skipped, so the intro keeps requesting frames.
     */
    private var instant = intro
    /**
     * Elapsed time at which the quick-mode slide began, or -1 when the slide follows the fixed
     * schedule from 2000 ms.
     */
    private var holdStart = -1f
    private val slideDuration = 850f
    private var finished = false
    /**
     * While instant, this stops listener calls after the first frame past 3050 ms.
     */
    private var wordmarkReported = false
    /**
     * Last drawn size. The background and glow shaders depend on it and are rebuilt only when it
     * changes.
     */
    private var lastWidth = -1
    private var lastHeight = -1

    /**
     * Per-particle parameters are randomized once in init and read every frame, so each particle's
     * path is fixed for the life of the view.
     */
    private val particleCount = 15
    private val particleAngle = FloatArray(particleCount)
    private val particleDistance = FloatArray(particleCount)
    private val particleStart = FloatArray(particleCount)
    private val particleLife = FloatArray(particleCount)
    private val particleDecay = FloatArray(particleCount)
    private val particleDriftX = FloatArray(particleCount)
    private val particleDriftY = FloatArray(particleCount)
    private val particleOffsetX = FloatArray(particleCount)
    private val particleOffsetY = FloatArray(particleCount)
    private val particleScale = FloatArray(particleCount)
    private val particleFade = FloatArray(particleCount)
    private val particleTailPower = FloatArray(particleCount)
    private val particleSpin = FloatArray(particleCount)
    private val particleTwist = FloatArray(particleCount)
    private val particleWobbleFreq = FloatArray(particleCount)
    private val particlePhase = FloatArray(particleCount)
    private val particleIsLarge = BooleanArray(particleCount)
    private val particleIsBlue = BooleanArray(particleCount)

    init {
        isClickable = false
        isFocusable = false
        val random = Random(System.nanoTime())
        for (i in 0 until particleCount) {
            // About 55% of particles get an angle between -1.45 and 0.9 radians, a narrow fan; the
            // rest may point anywhere on the full circle.
            particleAngle[i] = if (random.nextFloat() < 0.55f) {
                ((-1.45f + random.nextFloat() * 2.35f).toDouble()).toFloat()
            } else {
                random.nextFloat() * (PI * 2.0).toFloat()
            }
            // Raising the random value to 1.42 biases distances toward the low end of the 4.8 to
            // 30.3 dp range. For u = 0.5, 4.8 + 0.374 × 25.5 ≈ 14.3 dp.
            particleDistance[i] = 4.8f + random.nextFloat().pow(1.42f) * 25.5f
            // Particles fire in three waves: indices 0 to 2 start between 1495 and 1585 ms, 3 to
            // 10 between 1585 and 1705 ms, and 11 to 14 between 1735 and 1870 ms.
            particleStart[i] = when {
                i < 3 -> 1495f + random.nextFloat() * 90f
                i < 11 -> 1585f + random.nextFloat() * 120f
                else -> 1735f + random.nextFloat() * 135f
            }
            // Each particle lives 330 to 810 ms. particleDecay is the exponent that shapes how
            // quickly it reaches its full outward distance.
            particleLife[i] = 330f + random.nextFloat() * 480f
            particleDecay[i] = 1.85f + random.nextFloat() * 2.75f
            particleDriftX[i] = (random.nextFloat() - 0.5f) * 13f
            particleDriftY[i] = -7.2f + random.nextFloat() * 11.4f
            particleOffsetX[i] = (random.nextFloat() - 0.5f) * 4.2f
            particleOffsetY[i] = (random.nextFloat() - 0.5f) * 4.2f
            // The first six particles are large ones, drawn as a glow plus a four-point diamond;
            // the rest are glow dots only.
            particleIsLarge[i] = i < 6
            particleScale[i] = if (particleIsLarge[i]) 1.15f + random.nextFloat() * 1.35f else 0.95f + random.nextFloat() * 2.45f
            particleFade[i] = 0.25f + random.nextFloat() * 0.55f
            particleTailPower[i] = 1.45f + random.nextFloat() * 1.35f
            particleSpin[i] = random.nextFloat() * 90f
            val direction = if (random.nextBoolean()) 1f else -1f
            // Extra diamond rotation in degrees over the particle's outward travel: 120 to 350, in
            // a random direction.
            particleTwist[i] = (120f + random.nextFloat() * 230f) * direction
            particleWobbleFreq[i] = 5.5f + random.nextFloat() * 9.5f
            particlePhase[i] = random.nextFloat() * 6.28f
            particleIsBlue[i] = random.nextFloat() < 0.42f
        }

        // Letter offsets come from getRunAdvance, so each letter sits where it would inside the
        // whole word. Widths are floored at 6 dp so narrow glyphs still get a usable pivot and
        // mask area.
        val heyWidth = heyPaint.measureText("Hey")
        val gap = 4.4f * density
        // The second word starts after "Hey" plus a 4.4 dp gap. onDraw recomputes the same value
        // every frame, so the two must stay in step.
        val daniLeft = heyWidth + gap
        val nameWidth = daniPaint.measureText("Dani")
        for (i in 0 until 3) {
            val start = heyPaint.getRunAdvance("Hey", 0, 3, 0, 3, false, i).toFloat()
            val end = heyPaint.getRunAdvance("Hey", 0, 3, 0, 3, false, i + 1).toFloat()
            letterX[i] = start
            letterWidths[i] = max(end - start, 6f * density)
        }
        for (i in 0 until 4) {
            val start = daniPaint.getRunAdvance("Dani", 0, 4, 0, 4, false, i).toFloat()
            val end = daniPaint.getRunAdvance("Dani", 0, 4, 0, 4, false, i + 1).toFloat()
            letterX[i + 3] = daniLeft + start
            letterWidths[i + 3] = max(end - start, 6f * density)
        }

        // The second word's color gradient spans exactly its measured width from its left edge,
        // matching where onDraw places that word.
        daniPaint.shader = LinearGradient(
            daniLeft,
            0f,
            daniLeft + nameWidth,
            0f,
            if (dark) intArrayOf(0xFFFFF8F2.toInt(), 0xFFFDD1A1.toInt(), 0xFFEE97B0.toInt()) else intArrayOf(0xFF0369A1.toInt(), 0xFF1D4ED8.toInt(), 0xFF6D28D9.toInt()),
            floatArrayOf(0f, 0.56f, 1f),
            Shader.TileMode.CLAMP,
        )
        sheenWidth = 40f * density
        // The band is sheenWidth wide and tilted by its 8 dp vertical end. The stop at 0.5 is the
        // bright center, with tinted stops on either side and transparent ends.
        textGradient = LinearGradient(
            0f,
            0f,
            sheenWidth,
            8f * density,
            if (dark) intArrayOf(0x00FFFFFF, 0x40FFF6EB, 0xE6FFFFFF.toInt(), 0x40FDE2C4, 0x00FFFFFF) else intArrayOf(0x00FFFFFF, 0x55F97316, 0xE0FFFFFF.toInt(), 0x551D4ED8, 0x00FFFFFF),
            floatArrayOf(0f, 0.28f, 0.5f, 0.72f, 1f),
            Shader.TileMode.CLAMP,
        )
        heyShadowPaint.shader = textGradient
        daniShadowPaint.shader = textGradient
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private fun dp(value: Float) = value * density

    /**
     * Draws one flare. radius is the horizontal bar, length the vertical bar, and glowRadius the
     * round glow. A progress from 0.02 to 0.98 adds a halo that peaks mid-way; callers pass -1 to
     * skip it.
     */
    private fun drawBlob(canvas: Canvas, x: Float, y: Float, radius: Float, length: Float, glowRadius: Float, alpha: Float, degrees: Float, alt: Boolean, progress: Float) {
        // The flare is built from unit circles scaled into ellipses under one translate and
        // rotate: an optional halo, the round glow, a horizontal bar, a thin vertical bar, two
        // diagonal tips and a bright core. Nothing is drawn for near-zero alpha or a bar radius of
        // half a pixel or less.
        val alphaClamped = alpha.coerceIn(0f, 1f)
        if (alphaClamped <= 0.01f || radius <= 0.5f) return
        val paint = if (alt) flameAltPaint else flamePaint
        canvas.save()
        canvas.translate(x, y)
        if (abs(degrees) > 0.1f) canvas.rotate(degrees)
        // Halo alpha follows sin(progress × π), so it peaks at progress 0.5 and vanishes at both
        // ends. Its size grows from 0.65 to 1.45 times glowRadius as the eased progress goes from
        // 0 to 1.
        if (progress >= 0.02f && progress <= 0.98f) {
            val haloAlpha = sin(progress * PI).toFloat() * alphaClamped
            val scale = glowRadius * (0.65f + easeOut.getInterpolation(progress) * 0.8f)
            ViewHelpers.setScaledAlpha(haloAlpha, 210f, 0, 255, haloPaint)
            canvas.save(); canvas.scale(scale, scale); canvas.drawCircle(0f, 0f, 1f, haloPaint); canvas.restore()
        }
        if (glowRadius > 0.5f) {
            ViewHelpers.setScaledAlpha(alphaClamped, 162f, 0, 255, paint)
            canvas.save(); canvas.scale(glowRadius, glowRadius); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
        }
        // The bar's thickness is 8% of its half-length, but never below 0.85 dp, so short bars
        // stay visible.
        val bodyY = max(radius * 0.08f, 0.85f * density)
        ViewHelpers.setScaledAlpha(alphaClamped, 232f, 0, 255, paint)
        canvas.save(); canvas.scale(radius, bodyY); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
        if (length > 0.5f) {
            val rimX = max(length * 0.085f, 0.8f * density)
            ViewHelpers.setScaledAlpha(alphaClamped, 205f, 0, 255, paint)
            canvas.save(); canvas.scale(rimX, length); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
        }
        // The diagonal tips are 46% of the bar radius and are skipped when that is 1.5 dp or less.
        val tipRadius = radius * 0.46f
        if (tipRadius > 1.5f * density) {
            val tipY = max(tipRadius * 0.082f, 0.58f * density)
            ViewHelpers.setScaledAlpha(alphaClamped, 128f, 0, 255, paint)
            canvas.save(); canvas.rotate(45f); canvas.scale(tipRadius, tipY); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
            canvas.save(); canvas.rotate(-45f); canvas.scale(tipRadius, tipY); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
        }
        // The core radius is 28% of glowRadius, clamped to 1.4–3.6 dp. A 10 dp glow gives a 2.8 dp
        // core; a 20 dp glow would give 5.6 dp and is clamped to 3.6 dp.
        val core = (glowRadius * 0.28f).coerceIn(1.4f * density, 3.6f * density)
        ViewHelpers.setScaledAlpha(alphaClamped, 255f, 0, 255, paint)
        canvas.save(); canvas.scale(core, core); canvas.drawCircle(0f, 0f, 1f, paint); canvas.restore()
        canvas.restore()
    }

    /**
     * Draws a four-pointed star whose sides curve inward through control points at 19% of size,
     * filled with one solid color. It is skipped when nearly zero-scale or nearly transparent.
     * diamondPath and fillPaint are shared and rebuilt on every call.
     */
    private fun drawDiamond(canvas: Canvas, x: Float, y: Float, size: Float, degrees: Float, scale: Float, color: Int, alpha: Int) {
        if (scale <= 0.01f || alpha <= 1) return
        val waist = size * 0.19f
        diamondPath.reset()
        diamondPath.moveTo(0f, -size)
        diamondPath.quadTo(waist, -waist, size, 0f)
        diamondPath.quadTo(waist, waist, 0f, size)
        diamondPath.quadTo(-waist, waist, -size, 0f)
        diamondPath.quadTo(-waist, -waist, 0f, -size)
        diamondPath.close()
        fillPaint.color = color
        fillPaint.alpha = alpha.coerceIn(0, 255)
        canvas.save()
        canvas.translate(x, y)
        if (abs(degrees) > 0.1f) canvas.rotate(degrees)
        if (abs(scale - 1f) > 0.005f) canvas.scale(scale, scale)
        canvas.drawPath(diamondPath, fillPaint)
        canvas.restore()
    }

    // Vertical position along the sparkle path, with a small hop that fades out as the view slides away.
    private fun letterPosition(slide: Float, start: Float, end: Float, elapsed: Float): Float {
        // The position follows the lockup envelope. At mid progress the sine hop peaks at 3.8 dp
        // upward, and the hop is scaled by 1 - slide so it disappears as the slide completes.
        val progress = easeOut.getInterpolation(ViewHelpers.normalizeClamped(elapsed, 520f, 1080f, 0f, 1f))
        val motionBoost = -(3.8f * density) * sin(progress * PI).toFloat()
        return (end - start) * progress + start + (1f - slide) * motionBoost
    }

    // Quick smoothstep rise over the first 30%, then a slower fall back to zero.
    private fun easeIntro(value: Float): Float {
        // Returns 0 outside (0, 1). For example, value 0.15 gives t = 0.5 and a result of 0.5,
        // value 0.3 gives 1, and value 0.65 gives (1 - 0.5)^2.1 ≈ 0.233.
        if (value <= 0f || value >= 1f) return 0f
        return if (value < 0.3f) {
            val t = value / 0.3f
            t * t * (3f - 2f * t)
        } else {
            (1f - (value - 0.3f) / 0.7f).coerceIn(0f, 1f).pow(2.1f)
        }
    }

    /**
     * Draws the sparkle's tail as 64 short slices, each covering part of the last 720 ms of the
     * sparkle path. Slice i spans the path positions at elapsed minus i/64 and minus (i-1)/64 of
     * 720 ms, so a larger i means older. Times are clamped into 520–1600 ms, and slices wholly
     * outside that span are skipped.
     */
    private fun drawTrail(canvas: Canvas, elapsed: Float, startX: Float, startY: Float, endX: Float, endY: Float, progress: Float) {
        // Visibility drops to zero once progress, which receives the slide, reaches 0.25. It is
        // also faded by the easeFade envelope that starts at 1780 ms.
        val visible = (1f - progress * 4f).coerceIn(0f, 1f) * (1f - easeFade.getInterpolation(ViewHelpers.normalizeClamped(elapsed, 1780f, 360f, 0f, 1f)))
        if (visible <= 0.01f || elapsed <= 530f) return
        val count = 64
        // Counting down draws the oldest slices first, so newer, brighter ones land on top.
        for (i in count downTo 1) {
            val nearFactor = i.toFloat() / count
            val farFactor = (i - 1).toFloat() / count
            val nearTime = elapsed - nearFactor * 720f
            val farTime = elapsed - farFactor * 720f
            if (farTime <= 520f || nearTime >= 1600f) continue
            val nearClamped = max(nearTime, 520f)
            val farClamped = min(farTime, 1600f)
            val nearProgress = easeOut.getInterpolation(ViewHelpers.normalizeClamped(nearClamped, 520f, 1080f, 0f, 1f))
            val farProgress = easeOut.getInterpolation(ViewHelpers.normalizeClamped(farClamped, 520f, 1080f, 0f, 1f))
            val nearX = startX + (endX - startX) * nearProgress
            // Each end is lifted by up to 1.4 dp in proportion to its age, which gives the tail a
            // slight upward curve.
            val nearY = letterPosition(progress, startY, endY, nearClamped) - 1.4f * density * nearFactor
            val farX = startX + (endX - startX) * farProgress
            val farY = letterPosition(progress, startY, endY, farClamped) - 1.4f * density * farFactor
            val dx = farX - nearX
            val dy = farY - nearY
            val length = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            if (length < 0.08f * density) continue
            // Slices shorter than 1.65 dp fade in proportion to their length. The age term (1 -
            // nearFactor)^2.55 makes old slices faint: at half age it is about 0.17.
            val hold = (length / (1.65f * density)).coerceIn(0f, 1f)
            val alpha = hold * visible * (1f - nearFactor).pow(2.55f)
            if (alpha <= 0.006f) continue
            val degrees = Math.toDegrees(atan2((farY - nearY).toDouble(), (farX - nearX).toDouble())).toFloat()
            val midX = (nearX + farX) * 0.5f
            val midY = (nearY + farY) * 0.5f
            // Each slice is two ellipses along its direction: a wide soft one that switches to the
            // alternate palette past 45% age, and a thin bright waist. Each is at least 1.55 or
            // 1.45 times the slice length, so neighbouring slices overlap.
            val radius = (5.4f * density) * (0.2f + (1f - nearFactor) * 0.8f)
            ViewHelpers.setScaledAlpha(alpha, 68f, 0, 255, if (nearFactor > 0.45f) flameAltPaint else flamePaint)
            canvas.save(); canvas.translate(midX, midY); canvas.rotate(degrees); canvas.scale(max(radius, length * 1.55f), radius); canvas.drawCircle(0f, 0f, 1f, if (nearFactor > 0.45f) flameAltPaint else flamePaint); canvas.restore()
            val waist = (1.85f * density) * (0.16f + (1f - nearFactor) * 0.84f)
            ViewHelpers.setScaledAlpha(alpha, 138f, 0, 255, flamePaint)
            canvas.save(); canvas.translate(midX, midY); canvas.rotate(degrees); canvas.scale(max(waist, length * 1.45f), waist); canvas.drawCircle(0f, 0f, 1f, flamePaint); canvas.restore()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Once finished is set, the view draws nothing more and stops requesting frames.
        if (finished) return
        val viewWidth = width
        val viewHeight = height
        // Until layout gives a size, only another frame is requested, so the clock starts on the
        // first frame with a real size.
        if (viewWidth <= 0 || viewHeight <= 0) {
            postInvalidateOnAnimation()
            return
        }
        // Size-dependent shaders: a vertical background gradient over the full height, and a glow
        // centered at 42% height with a radius of 58% of the shorter side, at least 130 dp.
        if (viewWidth != lastWidth || viewHeight != lastHeight) {
            lastWidth = viewWidth
            lastHeight = viewHeight
            backgroundPaint.shader = LinearGradient(
                0f,
                0f,
                0f,
                viewHeight.toFloat(),
                if (dark) intArrayOf(0xFF0C090B.toInt(), 0xFF110C0F.toInt(), 0xFF140F12.toInt()) else intArrayOf(Color.WHITE, 0xFFF8FAFC.toInt(), 0xFFF1F5F9.toInt()),
                null,
                Shader.TileMode.CLAMP,
            )
            val radius = max(min(viewWidth, viewHeight) * 0.58f, 130f * density)
            glowPaint.shader = RadialGradient(
                viewWidth * 0.5f,
                viewHeight * 0.42f,
                radius,
                if (dark) intArrayOf(Color.argb(50, 0xFB, 0x9E, 0x58), Color.argb(24, 0xEC, 0x72, 0x9C), Color.argb(0, 0x12, 0x0C, 0x0F)) else intArrayOf(Color.argb(38, 0x1D, 0x4E, 0xD8), Color.argb(24, 0xF9, 0x73, 0x16), Color.argb(0, 0xF8, 0xFA, 0xFC)),
                floatArrayOf(0f, 0.52f, 1f),
                Shader.TileMode.CLAMP,
            )
        }

        val now = SystemClock.uptimeMillis()
        // The clock starts on this first real frame. Quick mode backdates it by 3000 ms, so the
        // scripted entry counts as already past and only the fade and slide remain.
        if (startUptime == 0L) startUptime = now - if (quick) 3000L else 0L
        val elapsed = now - startUptime
        // The target counts as ready once it has a nonzero size; its window position then serves
        // as the slide's destination.
        val brandReady = target.width > 0 && target.height > 0
        val current = elapsed.toFloat()
        // For up to 180 ms a normal start waits for the target's layout, drawing only the opaque
        // background.
        if (!quick && !brandReady && elapsed < 180L) {
            backgroundPaint.alpha = 255
            canvas.drawRect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), backgroundPaint)
            postInvalidateOnAnimation()
            return
        }
        // In quick mode the slide begins on the first drawn frame, so holdStart is set to about
        // 3000 ms.
        if (!instant && quick && holdStart < 0f) holdStart = current

        // Quick mode fades the whole view through View.alpha. The small threshold avoids setting
        // the same alpha on every frame.
        if (quick) {
            val fade = ViewHelpers.normalizeClamped(current, 3000f, 260f, 0f, 1f)
            if (abs(alpha - fade) > 0.004f) alpha = fade
        }

        // Slide progress is zero while instant. In quick mode it is a linear 850 ms ramp from
        // holdStart: 425 ms after it gives 0.5 before easing. Otherwise it is the normalizeClamped
        // value of current with 2000 and 965.
        val progress = if (instant) 0f else if (holdStart >= 0f) ((current - holdStart) / slideDuration).coerceIn(0f, 1f) else ViewHelpers.normalizeClamped(current, 2000f, 965f, 0f, 1f)
        val slide = easeProgress.getInterpolation(progress)
        // The opaque background fades with the exit envelope starting at 1960 ms. In quick mode
        // exit is 1, so exitAlpha is 0 and no background is drawn.
        val exit = if (quick) 1f else ViewHelpers.normalizeClamped(current, 1960f, 420f, 0f, 1f)
        val exitAlpha = 1f - easeFade.getInterpolation(exit)
        if (exitAlpha > 0.004f) {
            ViewHelpers.setScaledAlpha(exitAlpha, 255f, 0, 255, backgroundPaint)
            canvas.drawRect(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat(), backgroundPaint)
        }

        // The glow fades in over the first 520 ms and gets a sine pulse of up to 22% from 1400 ms.
        // It is capped at 1 and fades with the background.
        val enter = if (quick) 1f else easeFade.getInterpolation((current / 520f).coerceIn(0f, 1f))
        val pulse = sin(PI * ViewHelpers.normalizeClamped(current, 1400f, 700f, 0f, 1f)).toFloat()
        val glow = min(enter * (1f + pulse * 0.22f), 1f) * exitAlpha
        val afterStart = max(current - 2000f, 0f)
        // In intro mode, drift returns a glow of 0.58 to 0.94, breathing with the cosine term, in
        // proportion to how far the background has faded, so the glow remains after the exit.
        val drift = if (intro) {
            (1f - slide) * ((1f - exitAlpha) * ((0.5f - cos(afterStart * 0.001963495408493621).toFloat() * 0.5f) * 0.36f + 0.58f))
        } else {
            0f
        }
        val finalGlow = (glow + drift).coerceIn(0f, 1f)
        if (finalGlow > 0.004f) {
            ViewHelpers.setScaledAlpha(finalGlow, 255f, 0, 255, glowPaint)
            canvas.drawCircle(viewWidth * 0.5f, viewHeight * 0.42f, min(viewWidth, viewHeight) * 0.58f, glowPaint)
        }

        // Same measurements as in init. logoWidth adds 10.2 dp after the second word for the
        // sparkle's resting place.
        val heyWidth = heyPaint.measureText("Hey")
        val daniLeft = heyWidth + 4.4f * density
        val nameWidth = daniPaint.measureText("Dani")
        val logoWidth = daniLeft + nameWidth + 10.2f * density
        // The wordmark box is 32 dp tall, or the target's height when that is larger.
        val logoHeight = if (brandReady) max(target.height.toFloat(), 32f * density) else 32f * density
        getLocationInWindow(windowLocation)
        var startX: Float
        var startY: Float
        // The target position is the target's top-left relative to this view, taken from the
        // difference of both window locations. Without a ready target it falls back to a
        // horizontally centered box 42 dp from the top. ViewHelpers.scaleAndOffset then blends it
        // with endX and endY by slide.
        if (brandReady) {
            target.getLocationInWindow(anchorLocation)
            startX = (anchorLocation[0] - windowLocation[0]).toFloat()
            startY = (anchorLocation[1] - windowLocation[1]).toFloat()
        } else {
            startX = (viewWidth - logoWidth) * 0.5f
            startY = 42f * density
        }

        // The wordmark scale grows from 2.06 to 2.18 over the first 2020 ms. After 2000 ms in
        // intro mode, a slow sine wobble and a 0.06 shrink are blended in as picked ramps up over
        // 650 ms.
        val baseScale = 2.06f + easeFade.getInterpolation((current / 2020f).coerceIn(0f, 1f)) * 0.12f
        val picked = if (intro && current >= 2000f) (afterStart / 650f).coerceIn(0f, 1f) else 0f
        val scale = if (intro && current >= 2000f) {
            ViewHelpers.scaleAndOffset(1f, slide, sin(afterStart * 0.001963495408493621).toFloat() * 0.024f * picked + -0.06f * picked, baseScale)
        } else {
            baseScale
        }

        val lockupRaw = ViewHelpers.normalizeClamped(current, 520f, 1080f, 0f, 1f)
        val lockupProgress = easeOut.getInterpolation(lockupRaw)
        // endX centers the scaled wordmark horizontally, plus a 24 dp rightward offset that
        // vanishes as the lockup completes or the slide advances.
        val endX = 24f * density * (1f - lockupProgress) * (1f - slide) + (viewWidth - logoWidth * scale) * 0.5f
        val centerY = viewHeight * 0.42f
        val halfLogo = logoHeight * scale * 0.5f
        // endY centers the scaled box on 42% of the height. It adds a 3.6 dp dip starting at 1860
        // ms and, in intro mode, a slow 1.8 dp bob weighted by picked; both shrink with the slide.
        val endY = centerY - halfLogo + 3.6f * density * sin(ViewHelpers.normalizeClamped(current, 1860f, 240f, 0f, 1f) * PI).toFloat() * (1f - slide) + if (intro && current >= 2000f) -(1.8f * density) * sin(afterStart * 0.0017453292519943296).toFloat() * picked * (1f - slide) else 0f
        val screenScale = ViewHelpers.scaleAndOffset(1f, scale, slide, scale)
        val screenX = ViewHelpers.scaleAndOffset(startX, endX, slide, endX)
        val screenY = ViewHelpers.scaleAndOffset(startY, endY, slide, endY)

        // The listener gets the time, the slide value, the bottom of the centered box and the
        // bottom of the box as drawn, both in window coordinates. It is called every frame from
        // 2000 ms on, and while instant only up to the first frame past 3050 ms.
        if (current >= 2000f && (!instant || !wordmarkReported || current <= 3050f)) {
            listener(current, slide, centerY + halfLogo + windowLocation[1], logoHeight * screenScale + (windowLocation[1] + screenY))
            if (instant && current > 3050f) wordmarkReported = true
        }

        // Since ascent is negative, this baseline centers the second word's glyphs vertically in
        // the box. capTop sits 74% of the ascent above the baseline.
        val textBaseline = logoHeight * 0.5f - (daniPaint.descent() + daniPaint.ascent()) * 0.5f
        val capTop = daniPaint.ascent() * 0.74f + textBaseline
        val hopOffset = -(3.8f * density) * sin(lockupProgress * PI).toFloat() * (1f - slide)
        // The sparkle travels from just left of "Hey", 3.5 dp above the baseline, to 5.8 dp past
        // the second word near capTop. It follows the lockup envelope with the same hop as
        // letterPosition.
        val sparkleStartX = -(1.5f * density)
        val sparkleStartY = textBaseline - 3.5f * density
        val sparkleEndX = daniLeft + nameWidth + 5.8f * density
        val sparkleEndY = 2.4f * density + capTop
        // Current sparkle position between its start and its resting place after the wordmark.
        val sparkleX = (sparkleEndX - sparkleStartX) * lockupProgress + sparkleStartX
        val sparkleY = (sparkleEndY - sparkleStartY) * lockupProgress + sparkleStartY + hopOffset

        // Everything up to the matching restore is drawn in wordmark coordinates, where (0, 0) is
        // the unscaled top-left of the text box.
        canvas.save()
        canvas.translate(screenX, screenY)
        canvas.scale(screenScale, screenScale)

        // In intro mode the sheen repeats every 2600 ms.
        val sheenProgress = if (intro && current >= 1520f) {
            // For example, at 4200 ms, (4200 - 1520) % 2600 = 80, so the sweep is at 80/490 ≈
            // 0.16. From 490 ms into each cycle until its end it stays at zero.
            val cycle = (current - 1520f) % 2600f
            if (cycle <= 490f) (cycle / 490f).coerceIn(0f, 1f) else 0f
        } else {
            ViewHelpers.normalizeClamped(current, 1520f, 490f, 0f, 1f)
        }
        // The sheen shows only strictly between its ends and is hidden once the slide passes 0.92.
        val showSheen = sheenProgress > 0f && sheenProgress < 1f && current > 1520f && slide < 0.92f
        if (showSheen) {
            val sheenMove = easeOut.getInterpolation(sheenProgress)
            val sheenStart = -sheenWidth - 8f * density
            skewMatrix.reset()
            skewMatrix.setSkew(-0.34f, 0f)
            // The skewed band moves from sheenWidth plus 8 dp left of the text to 14 dp past the
            // second word. Its alpha follows a sine over the sweep, up to 195, and shrinks with
            // the slide.
            skewMatrix.postTranslate((daniLeft + nameWidth + 14f * density - sheenStart) * sheenMove + sheenStart, 0f)
            textGradient.setLocalMatrix(skewMatrix)
            val shadowAlpha = (sin(sheenProgress * PI).toFloat() * (1f - slide) * 195f).roundToInt().coerceIn(0, 255)
            heyShadowPaint.alpha = shadowAlpha
            daniShadowPaint.alpha = shadowAlpha
        }

        // From 1765 ms every letter has settled, so the words are drawn whole at full alpha, with
        // the shadow pass on top during a sheen.
        if (current >= letterStarts[6] + letterStep) {
            heyPaint.alpha = 255
            daniPaint.alpha = 255
            canvas.drawText("Hey", 0f, textBaseline, heyPaint)
            canvas.drawText("Dani", daniLeft, textBaseline, daniPaint)
            if (showSheen) {
                canvas.drawText("Hey", 0f, textBaseline, heyShadowPaint)
                canvas.drawText("Dani", daniLeft, textBaseline, daniShadowPaint)
            }
        } else if (current > letterStarts[0]) {
            // Letters slide in one by one from the lower right.
            val layerPadding = 18f * density
            // For example, "e" (starting at 735 ms) at 800 ms has raw progress 0.1 and emergence
            // 0.139. Its alpha ramp value of 0.294 gives a smoothstep of about 0.21, so alpha ≈
            // 53.
            for (i in 0 until 7) {
                val rawLetterProgress = (current - letterStarts[i]) / letterStep
                if (rawLetterProgress <= 0.002f) continue
                val x = letterX[i]
                val width = letterWidths[i]
                val daniLetter = isNameLetter[i]
                val p = if (daniLetter) daniPaint else heyPaint
                val shadow = if (daniLetter) daniShadowPaint else heyShadowPaint
                if (rawLetterProgress >= 1f) {
                    p.alpha = 255
                    canvas.drawText(letters[i], x, textBaseline, p)
                    if (showSheen) canvas.drawText(letters[i], x, textBaseline, shadow)
                    continue
                }

                // The letter starts 10.5 dp right of and 11.5 dp below its place and eases in over
                // the first 72% of its entry. Its scale rises to 1.25 by 42% and returns to 1 by
                // 58%, pivoting near its visual center.
                val letterProgress = rawLetterProgress.coerceIn(0f, 1f)
                val emergence = (letterProgress / 0.72f).coerceIn(0f, 1f)
                val emergent = easeLetter.getInterpolation(emergence)
                val drawX = x + 10.5f * density * (1f - emergent)
                val drawY = 11.5f * density * (1f - emergent) + textBaseline
                val emphasis = if (letterProgress <= 0.42f) easeLetter.getInterpolation((letterProgress / 0.42f).coerceIn(0f, 1f)) else 1f - easeLetter.getInterpolation(ViewHelpers.normalizeClamped(letterProgress, 0.42f, 0.58000004f, 0f, 1f))
                val letterScale = 1f + emphasis * 0.25f
                val pivotX = width * 0.5f + drawX
                val pivotY = (p.descent() + p.ascent()) * 0.42f + drawY
                val progressValue = (letterProgress / 0.34f).coerceIn(0f, 1f)
                // Alpha reaches 255 at 34% of the entry through a smoothstep.
                p.alpha = (progressValue * progressValue * (3f - 2f * progressValue) * 255f).roundToInt().coerceIn(0, 255)
                // While still moving, the letter is drawn into an offscreen layer big enough for
                // both its offset and final positions. The layer is then masked by the sheenPaint
                // rectangle, whose gradient edge moves down and right with the letter, so the
                // letter appears revealed diagonally.
                if (emergence < 1f) {
                    val layerLeft = x - 10f * density
                    val layerTop = capTop - 14f * density
                    val layerRight = dp(6f) + (x + width + layerPadding)
                    val layerBottom = dp(10f) + textBaseline + layerPadding
                    val layerId = canvas.saveLayer(layerLeft, layerTop, layerRight, layerBottom, null)
                    canvas.save()
                    canvas.scale(letterScale, letterScale, pivotX, pivotY)
                    canvas.drawText(letters[i], drawX, drawY, p)
                    canvas.restore()
                    sheenMatrix.reset()
                    sheenMatrix.setScale(10.5f * density, 11.5f * density)
                    // The mask gradient is stretched to 10.5 × 11.5 dp, matching the letter's
                    // starting offset. It is shifted by the letter width plus 5 dp across and 14.5
                    // dp down as emergent goes from 0 to 1.
                    sheenMatrix.postTranslate((dp(5f) + width) * emergent + (x - dp(2.5f)), dp(14.5f) * emergent + (textBaseline - dp(8f)))
                    sheenGradient.setLocalMatrix(sheenMatrix)
                    canvas.drawRect(layerLeft, layerTop, layerRight, layerBottom, sheenPaint)
                    canvas.restoreToCount(layerId)
                } else {
                    canvas.save()
                    canvas.scale(letterScale, letterScale, pivotX, pivotY)
                    canvas.drawText(letters[i], x, textBaseline, p)
                    if (showSheen) canvas.drawText(letters[i], x, textBaseline, shadow)
                    canvas.restore()
                }
            }
            // The letter loop leaves per-letter alpha on the shared paints, so both are reset to
            // full before any later drawing uses them.
            heyPaint.alpha = 255
            daniPaint.alpha = 255
        }

        // The trail receives slide as its progress, so it is gone within the first quarter of the
        // slide.
        drawTrail(canvas, current, sparkleStartX, sparkleStartY, sparkleEndX, sparkleEndY, slide)

        // Three staggered flares light over the words between 1480 and 2060 ms. Each follows
        // easeIntro over 380–420 ms and grows from 40% to 100% of its size, and all are cut out as
        // the slide reaches 0.25.
        if (current in 1480f..2060f && slide < 0.25f) {
            val primarySparkleReveal = (1f - 4f * slide).coerceIn(0f, 1f)
            val first = easeIntro((current - 1480f) / 400f) * primarySparkleReveal
            if (first > 0.01f) {
                val grow = first * 0.6f + 0.4f
                drawBlob(canvas, heyWidth * 0.88f, dp(4.2f) + capTop, dp(11f) * grow, dp(6.8f) * grow, dp(5.2f) * first, first * 0.76f, -4f, false, -1f)
            }
            val second = easeIntro((current - 1585f) / 420f) * primarySparkleReveal
            if (second > 0.01f) {
                val grow = second * 0.6f + 0.4f
                drawBlob(canvas, dp(6f) + daniLeft, dp(0.9f) + capTop, dp(13f) * grow, dp(8f) * grow, dp(6.2f) * second, second * 0.85f, 4f, false, -1f)
            }
            val third = easeIntro((current - 1690f) / 380f) * primarySparkleReveal
            if (third > 0.01f) {
                val grow = third * 0.6f + 0.4f
                drawBlob(canvas, nameWidth * 0.86f + daniLeft, dp(2f) + capTop, dp(10.5f) * grow, dp(6.4f) * grow, dp(5f) * third, third * 0.78f, 0f, true, -1f)
            }
        }

        // The status group starts at 20 ms and holds the particles, satellites, glow dot, status
        // diamond and burst, all placed at or around the current sparkle position.
        val activeStatusRingReveal = ViewHelpers.normalizeClamped(current, 20f, 220f, 0f, 1f)
        if (activeStatusRingReveal > 0.01f) {
            val primaryColor = target.statusColor
            val statusRadius = dp(4.2f)
            val ringReveal = ViewHelpers.normalizeClamped(current, 70f, 480f, 0f, 1f)
            val ringProgress = easeOut.getInterpolation(ringReveal)
            // ringScale shrinks the diamond from 1.38 to 1 as the lockup completes. weaveIn and
            // weaveOut are overlapping easeIntro pulses starting at 1600 and 1815 ms; their larger
            // value, reduced by the slide, swells the diamond and feeds the burst.
            val ringScale = (1f - lockupProgress) * 0.38f + 1f
            val weaveIn = easeIntro((current - 1600f) / 350f)
            val weaveOut = easeIntro((current - 1815f) / 350f)
            val weaveEnvelope = max(weaveIn, 0.94f * weaveOut) * (1f - slide)
            val filaments = (1f - 0.75f * lockupProgress) * easeIntro((current - 130f) / 480f)
            // sparkSurround removes particles as the slide advances: at slide 0.2 it is 0.56, and
            // from about 0.455 on it is zero.
            val sparkSurround = (1f - slide * 2.2f).coerceIn(0f, 1f)

            // Particles are drawn only between 1490 and 2380 ms, and each only within its own
            // life.
            if (current in 1490f..2380f && sparkSurround > 0.01f) {
                for (i in 0 until particleCount) {
                    val particleAge = current - particleStart[i]
                    val life = particleLife[i]
                    if (particleAge <= 0f || particleAge >= life) continue
                    val particleProgress = (particleAge / life).coerceIn(0f, 1f)
                    // Outward travel uses particleDecay as an exponent, so particles leave fast
                    // and then settle. At half life with a decay of 2, radial progress is about
                    // 0.65.
                    val radialProgress = 1f - (1f - particleProgress.pow(1.28f)).pow(particleDecay[i])
                    // Each particle's source is the sparkle position at its own start time, with
                    // the same hop, plus a random offset of up to 2.1 dp each way.
                    val origin = easeOut.getInterpolation(ViewHelpers.normalizeClamped(particleStart[i], 520f, 1080f, 0f, 1f))
                    val hop = -dp(3.8f) * sin(origin * PI).toFloat() * (1f - slide)
                    val sourceX = dp(particleOffsetX[i]) + ((sparkleEndX - sparkleStartX) * origin + sparkleStartX)
                    val sourceY = dp(particleOffsetY[i]) + (origin * (sparkleEndY - sparkleStartY) + sparkleStartY + hop)
                    val particleAngle = particleAngle[i]
                    val angleCos = cos(particleAngle)
                    val angleSin = sin(particleAngle)
                    val radius = dp(1.2f) + dp(particleDistance[i]) * radialProgress
                    val driftX = dp(particleDriftX[i]) * particleProgress.pow(1.65f)
                    val driftY = dp(particleDriftY[i]) * particleProgress.pow(1.55f)
                    // The radius runs along the particle's angle. driftX is applied perpendicular
                    // to that direction and driftY vertically, and both grow faster late in life.
                    val drawX = angleCos * radius + sourceX - angleSin * driftX
                    val drawY = angleCos * driftX + (angleSin * radius + sourceY) + driftY
                    // Alpha ramps in over the first 16% of life and decays as (1 - progress)
                    // raised to particleTailPower. The wobble sine makes it flicker between 0.4
                    // and 1.0 times that value.
                    val alpha = ((particleProgress / 0.16f).coerceIn(0f, 1f) * (1f - particleProgress).pow(particleTailPower[i]) * (0.7f + sin((particleWobbleFreq[i] * particleProgress + particlePhase[i]).toDouble()).toFloat() * 0.3f) * sparkSurround).coerceIn(0f, 1f)
                    if (alpha <= 0.01f) continue
                    // fade shrinks the particle linearly from full size down to particleFade of it
                    // at the end of life.
                    val fade = 1f - (1f - particleFade[i]) * particleProgress
                    val primary = if (particleIsBlue[i]) flameAltPaint else flamePaint
                    // Large particles get a glow at 2.1 times their scale plus a spinning diamond,
                    // whose rotation adds twist as they travel outward. The diamond color matches
                    // the palette of the particle's glow.
                    if (particleIsLarge[i]) {
                        val size = dp(particleScale[i]) * 2.1f * fade
                        ViewHelpers.setScaledAlpha(alpha, 135f, 0, 255, primary)
                        canvas.save(); canvas.translate(drawX, drawY); canvas.scale(size, size); canvas.drawCircle(0f, 0f, 1f, primary); canvas.restore()
                        val sparkColor = if (dark) if (particleIsBlue[i]) Color.rgb(255, 214, 232) else Color.rgb(255, 244, 224) else if (particleIsBlue[i]) Color.rgb(29, 78, 216) else Color.rgb(249, 115, 22)
                        drawDiamond(canvas, drawX, drawY, dp(particleScale[i]), particleSpin[i] + particleTwist[i] * radialProgress, fade, sparkColor, (alpha * 245f).roundToInt().coerceIn(0, 255))
                    } else {
                        val size = dp(particleScale[i]) * fade
                        ViewHelpers.setScaledAlpha(alpha, 195f, 0, 255, primary)
                        canvas.save(); canvas.translate(drawX, drawY); canvas.scale(size, size); canvas.drawCircle(0f, 0f, 1f, primary); canvas.restore()
                    }
                }
            }

            // Satellites appear only in intro mode after 2000 ms, ramping in with picked and
            // shrinking as the slide advances.
            val satelliteReveal = if (intro && current >= 2000f) picked * (1f - slide) else 0f
            if (satelliteReveal > 0.01f) {
                // Three small satellites orbit the sparkle on tilted ellipses.
                for (i in 0 until 3) {
                    val period = when (i) {
                        0 -> 3800.0
                        1 -> 5100.0
                        else -> 3100.0
                    }
                    val phase = when (i) {
                        0 -> 0.0
                        1 -> PI
                        else -> 1.9
                    }
                    // Each satellite has its own period (3800, 5100 or 3100 ms) and phase on an
                    // ellipse, which is then rotated by its tilt and centered on the sparkle.
                    val motion = 6.283185307179586 / period * afterStart + phase
                    val orbitX = (cos(motion) * dp(when (i) {
                        0 -> 8.4f
                        1 -> 10.2f
                        else -> 6.8f
                    })).toFloat()
                    val orbitY = (sin(motion) * dp(when (i) {
                        0 -> 4.8f
                        1 -> 5.8f
                        else -> 3.9f
                    })).toFloat()
                    val tilt = when (i) {
                        0 -> -0.38
                        1 -> 0.31
                        else -> 0.14
                    }
                    val orbitAngleCos = cos(tilt).toFloat()
                    val orbitAngleSin = sin(tilt).toFloat()
                    val satelliteX = orbitX * orbitAngleCos + sparkleX - orbitY * orbitAngleSin
                    val satelliteY = orbitY * orbitAngleCos + (orbitX * orbitAngleSin + sparkleY)
                    // Satellite alpha swings between 0.32 and 1 twice per orbit, scaled by the
                    // reveal.
                    val satelliteAlpha = (0.32f + 0.68f * (0.5f + 0.5f * sin(2.0 * motion + i).toFloat())) * satelliteReveal
                    if (satelliteAlpha <= 0.02f) continue
                    val p = if (i == 1) flameAltPaint else flamePaint
                    // The first two satellites draw a glow and a diamond; the third is only a glow
                    // dot.
                    if (i < 2) {
                        val size = dp(if (i == 0) 1.55f else 1.25f)
                        ViewHelpers.setScaledAlpha(satelliteAlpha, 115f, 0, 255, p)
                        canvas.save(); canvas.translate(satelliteX, satelliteY); canvas.scale(size * 2.2f, size * 2.2f); canvas.drawCircle(0f, 0f, 1f, p); canvas.restore()
                        val satelliteColor = if (dark) {
                            if (i == 1) Color.rgb(255, 214, 232) else Color.rgb(255, 244, 224)
                        } else {
                            if (i == 1) Color.rgb(29, 78, 216) else Color.rgb(249, 115, 22)
                        }
                        drawDiamond(canvas, satelliteX, satelliteY, size, (Math.toDegrees(motion).toFloat() * 0.6f) % 90f, 0.78f + satelliteAlpha * 0.28f, satelliteColor, (satelliteAlpha * 210f).roundToInt().coerceIn(0, 255))
                    } else {
                        val size = dp(1.35f) * (0.8f + satelliteAlpha * 0.35f)
                        ViewHelpers.setScaledAlpha(satelliteAlpha, 155f, 0, 255, p)
                        canvas.save(); canvas.translate(satelliteX, satelliteY); canvas.scale(size, size); canvas.drawCircle(0f, 0f, 1f, p); canvas.restore()
                    }
                }
            }

            // A glow dot on the sparkle takes the larger of two values: an early one of up to 0.34
            // that shrinks with the slide, and in intro mode a cosine-breathing 0.26 to 0.48
            // scaled by satelliteReveal.
            val starSparkle = max(
                activeStatusRingReveal * 0.34f * (1f - slide),
                if (satelliteReveal > 0.01f) ((0.5f - cos(afterStart * 0.002617993877991494).toFloat() * 0.5f) * 0.22f + 0.26f) * satelliteReveal else 0f,
            ).let { it.coerceIn(0f, 1f) }
            if (starSparkle > 0.01f) {
                val size = dp(8.5f) * ringScale
                ViewHelpers.setScaledAlpha(starSparkle, 255f, 0, 255, flamePaint)
                canvas.save(); canvas.translate(sparkleX, sparkleY); canvas.scale(size, size); canvas.drawCircle(0f, 0f, 1f, flamePaint); canvas.restore()
            }

            // The status diamond uses the target's statusColor and turns a full 360 degrees over
            // the lockup. Its alpha reaches 255 once ringReveal passes about 0.45.
            if (ringProgress > 0.01f) {
                val breathe = (0.5f - cos(0.002617993877991494 * afterStart).toFloat() * 0.5f) * 0.1f * satelliteReveal + 1f
                val spin = (weaveIn * 9f - weaveOut * 6f) * (1f - slide) + 360f * lockupProgress + sin(afterStart * 0.001308996938995747).toFloat() * 4.2f * satelliteReveal
                drawDiamond(canvas, sparkleX, sparkleY, statusRadius, spin, (0.2f * weaveEnvelope + 1f) * (ringProgress * ringScale) * breathe, primaryColor, ((ringReveal * 2.2f).coerceIn(0f, 1f) * 255f).roundToInt())
            }

            // In intro mode from 2600 ms, this repeats a burst pulse in each sheen cycle, starting
            // 320 ms into the cycle and lasting 480 ms.
            val secondaryReveal = if (intro && current >= 2600f && satelliteReveal > 0.02f) {
                easeIntro(((current - 1520f) % 2600f - 320f) / 480f) * 0.54f * satelliteReveal
            } else {
                0f
            }
            // finaleReveal fades out as lockupRaw reaches 0.4. The burst uses the strongest of the
            // finale, the weave envelope and the repeated pulse.
            val finaleReveal = (1f - 2.5f * lockupRaw).coerceIn(0f, 1f) * (filaments * 0.85f)
            val burstReveal = max(max(finaleReveal, weaveEnvelope), secondaryReveal)
            if (burstReveal > 0.015f) {
                val burstProgress = ((current - 1600f) / 520f).coerceIn(0f, 1f)
                // The burst grows from 36% to 100% of its size with its reveal. Its halo shows
                // only between 1600 and 2120 ms, when a valid progress is passed.
                val burstScale = 0.64f * burstReveal + 0.36f
                drawBlob(canvas, sparkleX, sparkleY, dp(23f) * burstScale, dp(14.5f) * burstScale, (burstReveal * 0.5f + 0.5f) * dp(10.8f), burstReveal, 0f, false, if (current in 1600f..2120f) burstProgress else -1f)
            }
        }

        canvas.restore()
        // Without holdStart the view is done at 3000 ms; with it, 850 + 35 ms after the slide
        // began. finished is set first so later onDraw calls return at once, and options.run() is
        // posted so it runs after this draw.
        if (!instant) {
            val done = when {
                holdStart < 0f -> current >= 3000f
                else -> current >= holdStart + slideDuration + 35f
            }
            if (done) {
                finished = true
                post { options.run() }
                return
            }
        }
        // Each frame that is not finished requests the next animation frame.
        postInvalidateOnAnimation()
    }
}
