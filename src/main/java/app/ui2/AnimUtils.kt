package app.ui2

import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import app.ui.ViewHelpers
import kotlin.math.roundToInt

/**
 * Helper dùng chung cho animation: interpolator dựng sẵn, press feedback và
 * blend màu.
 */
object AnimUtils {

    // Interpolator dựng sẵn.
    /** Fast start → smooth glide at end. */
    val easeOutExpo = PathInterpolator(0.22f, 1.0f, 0.36f, 1.0f)
    /** Cubic-out nhẹ. */
    val easeOutCubic = PathInterpolator(0.2f, 1.0f, 0.3f, 1.0f)
    /** Cubic-out dạng dàn dài hơn. */
    @JvmField val easeOutSoft = PathInterpolator(0.25f, 1.0f, 0.5f, 1.0f)
    /** Easing start chậm + accel cuối. */
    val easeIn = PathInterpolator(0.4f, 0f, 1f, 1f)
    /** Overshoot nhỏ. */
    val overshootSmall = OvershootInterpolator(0.75f)
    /** Overshoot rõ hơn. */
    @JvmField val overshootLarge = OvershootInterpolator(1.35f)

    /**
     * Gắn press feedback (scale-down) cho view bằng OnTouchListener.
     */
    fun attachPressScale(view: View, pressedScale: Float) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener(PressScaleListener(pressedScale))
    }

    /**
     * Blend 2 màu ARGB theo ratio. Tách channel rồi nội suy tuyến tính.
     */
    fun blendColor(from: Int, to: Int, ratio: Float): Int {
        // Ratios outside 0..1 are clamped, so the result never goes past either color.
        val bounded = ratio.coerceIn(0f, 1f)
        // ushr rather than shr keeps alpha within 0..255 for colors that have the top bit set,
        // such as opaque ones.
        val a1 = from ushr 24
        val r1 = from ushr 16 and 0xFF
        val g1 = from ushr 8 and 0xFF
        val b1 = from and 0xFF
        val a2 = to ushr 24
        val r2 = to ushr 16 and 0xFF
        val g2 = to ushr 8 and 0xFF
        val b2 = to and 0xFF
        // Each channel is computed on its own and shifted back into its byte before the four are
        // combined.
        val a = (ViewHelpers.scaleRoundClamped((a2 - a1).toFloat(), bounded, a1.toFloat(), 0, 255)) shl 24
        val r = (ViewHelpers.scaleRoundClamped((r2 - r1).toFloat(), bounded, r1.toFloat(), 0, 255)) shl 16
        val g = (ViewHelpers.scaleRoundClamped((g2 - g1).toFloat(), bounded, g1.toFloat(), 0, 255)) shl 8
        val b = ViewHelpers.scaleRoundClamped((b2 - b1).toFloat(), bounded, b1.toFloat(), 0, 255)
        return a or r or g or b
    }

    /**
     * Cross-fade giữa alpha của màu theo t (0..1). Trả alpha nội suy giữa 0
     * và alpha gốc, RGB giữ nguyên.
     */
    fun withAlpha(t: Float, color: Int): Int {
        // Example: alpha 0xCC (204) with a t of 0.5 gives an alpha of 102.
        val alpha = ((color ushr 24) and 0xFF) * t.coerceIn(0f, 1f)
        // The 0x00FFFFFF mask keeps the RGB unchanged. The clamp keeps the rounded alpha within a
        // single byte.
        return (alpha.roundToInt().coerceIn(0, 255) shl 24) or (color and 0x00FFFFFF)
    }
}
