/*
 * Drives one frame of a reveal animation on MainActivity from a time value t, a settle fraction
 * and two Y bounds. The visible message rows, or else the empty-state box, slide up and fade in on
 * staggered schedules. Unless expanding, the input capsule, edge scrims and drawer button also
 * fade in. The frame keeps being invalidated while the motion still needs redraws.
 */
package app.ui2

import android.view.View
import android.view.animation.PathInterpolator
import app.ui.ViewHelpers
import com.cysarel.MainActivity

class RevealAnimation(
    val activity: MainActivity,
    val expanding: Boolean,
    val locationBuffer: IntArray,
    val interpolator: PathInterpolator,
    val instant: Boolean
) : (Float, Float, Float, Float) -> Unit {
        override operator fun invoke(t: Float, settle: Float, bottomY: Float, topY: Float) {
            val edgeDp = 34f
            val floatDp = 22f
            if (activity.centerContentFrame.alpha < 1f) activity.centerContentFrame.alpha = 1f
            if (activity.brandWordmarkView.alpha > 0f && !expanding) activity.brandWordmarkView.alpha = 0f
            activity.centerContentFrame.getLocationInWindow(locationBuffer)
            val areaTop = locationBuffer[1].toFloat()
            var rendered = false
            if (activity.scrollMessages.visibility == View.VISIBLE && activity.listMessages.childCount > 0) {
                val scroll = activity.scrollMessages.scrollY
                val offset = activity.listMessages.top
                val count = activity.listMessages.childCount
                // Rows scrolled above the viewport stay hidden; find the first visible one
                var first = -1
                for (i in 0 until count) {
                    val child = activity.listMessages.getChildAt(i)
                    // A row counts as visible once its bottom, in scroll content coordinates,
                    // passes scrollY; rows before it get alpha 0.
                    if (offset + child.bottom > scroll) { first = i; break }
                    child.alpha = 0f
                }
                if (first >= 0) {
                    val child = activity.listMessages.getChildAt(first)
                    val firstTop = activity.listMessages.top + areaTop + child.top
                    // The start offset is the larger of 180dp and the gap from the first row's
                    // on-screen top down to 34dp below bottomY.
                    val boxMoveSteer = Math.max(activity.dp(180f).toFloat(), bottomY + activity.dp(edgeDp) - (firstTop - scroll.toFloat()))
                    val last = activity.listMessages.childCount
                    // Staggered slide-up and fade-in of the visible rows
                    for (k in first until last) {
                        val i = k - first
                        // The delay steps by 38 per row and is capped at row 6. Row 0 starts at
                        // 2050 and runs 935, while row 6 and later start at 2278 and run 707, so
                        // every row ends at 2985; for row 0, t = 2517.5 gives gp = 0.5.
                        val ok = Math.min(i, 6)
                        val gi = ok * 38f + 2050f
                        val dur = (2985f - gi).coerceAtLeast(520f)
                        val gp = ((t - gi) / dur).coerceIn(0f, 1f)
                        val mv = interpolator.getInterpolation(gp)
                        val item = activity.listMessages.getChildAt(k)
                        val img = activity.listMessages.top + areaTop + item.top - scroll.toFloat()
                        // Takes the larger of the staggered slide (28dp more per row on top of
                        // boxMoveSteer) and the settle lift toward topY plus 22dp, never negative.
                        item.translationY = Math.max((1f - mv) * (ok * activity.dp(28f) + boxMoveSteer), (1f - settle) * (activity.dp(floatDp) + topY - img)).coerceAtLeast(0f)
                        val fg = ((t - gi) / 280f).coerceIn(0f, 1f)
                        // Smoothstep fade over 280 from the row's start, so fg 0.5 gives alpha
                        // 0.5.
                        item.alpha = fg * fg * (3f - 2f * fg)
                    }
                }
                // Set even when no row is visible, so the empty-state branch is skipped whenever
                // the list has children.
                rendered = true
            }
            if (!rendered && activity.emptyStateBox.visibility == View.VISIBLE) {
                val onbDone = PairingStore.isPaired(activity)
                val h = activity.centerContentFrame.height - activity.dp(96f)
                // Fallback midpoint of the frame minus 96dp, with a negative height clamped to 0,
                // used when the hint has no height yet.
                val midY = areaTop + (if (h >= 0) h else 0) * 0.5f
                val labelTop = if (activity.tvEmptyHint.height > 0) {
                    areaTop + activity.emptyStateBox.top + activity.tvEmptyHint.top
                } else midY + activity.dp(24f)
                // Unpaired, the box is only lifted to 28dp below topY; paired, it also slides in
                // from at least 110dp, a slide skipped when instant.
                if (!onbDone) {
                    val img = activity.emptyStateBox
                    img.translationY = (topY + activity.dp(28f) - labelTop).coerceAtLeast(0f)
                    val g = if (expanding) 1f else ViewHelpers.normalizeClamped(t, 2055f, 300f, 0f, 1f)
                    img.alpha = g * g * (3f - 2f * g)
                } else {
                    val offset = Math.max(activity.dp(110f).toFloat(), activity.dp(28f) + bottomY - labelTop)
                    val slide = if (instant) 1f else ViewHelpers.normalizeClamped(t, 2055f, 925f, 0f, 1f)
                    val boxOffset = offset * (1f - interpolator.getInterpolation(slide))
                    val fi = (1f - settle) * (bottomY + activity.dp(28f) - labelTop).coerceAtLeast(0f)
                    val img = activity.emptyStateBox
                    img.translationY = Math.max(boxOffset, fi).coerceAtLeast(0f)
                    val g = if (expanding) 1f else ViewHelpers.normalizeClamped(t, 2055f, 300f, 0f, 1f)
                    img.alpha = g * g * (3f - 2f * g)
                }
            }
            if (!expanding) {
                // With the composer open the capsule is shown in place; otherwise it fades over
                // 310 and rises from 42dp over 765, both starting at 2220.
                if (!activity.composerOpen) {
                    val input = interpolator.getInterpolation(((t - 2220f) / 765f).coerceIn(0f, 1f))
                    val fastWarp = ((t - 2220f) / 310f).coerceIn(0f, 1f)
                    activity.capsuleView.alpha = fastWarp * fastWarp * (3f - 2f * fastWarp)
                    activity.capsuleView.translationY = activity.dp(42f) * (1f - input)
                } else {
                    activity.capsuleView.alpha = 1f
                    activity.capsuleView.translationY = 0f
                }
                val scrimMaxAlpha = ViewHelpers.normalizeClamped(t, 2420f, 460f, 0f, 1f)
                val easedMorph = scrimMaxAlpha * scrimMaxAlpha * (3f - scrimMaxAlpha * 2f)
                activity.topEdgeScrimView.alpha = easedMorph
                activity.bottomEdgeScrimView.alpha = easedMorph
                activity.btnDrawerMenu.alpha = easedMorph
            }
            // Keeps redrawing while settling or before 3050, past the 2985 end of the row and
            // capsule motion.
            if (settle > 0f || t < 3050f) activity.centerContentFrame.invalidate()
        }
    }
