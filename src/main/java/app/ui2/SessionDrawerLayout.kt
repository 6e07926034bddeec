/*
 * Root FrameLayout that lets a swipe from the left edge drag the session drawer open.
 * onInterceptTouchEvent watches touches while the drawer is closed, and takes the gesture once a
 * mostly rightward move passes the touch slop. onTouchEvent then moves openFraction with the
 * finger and, on release, settles the drawer open or shut. Both methods share tracking state
 * stored on activity.sessionDrawer: dragTracking, dragging, the down and start positions, and the
 * velocity tracker.
 */
package app.ui2

import android.graphics.Rect
import android.os.Build
import android.view.MotionEvent
import android.widget.FrameLayout
import com.cysarel.MainActivity

class SessionDrawerLayout(val activity: MainActivity) : FrameLayout(activity) {
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Without a drawer, the layout acts as a plain FrameLayout.
        val drawer = activity.sessionDrawer ?: return super.onInterceptTouchEvent(ev)
        // Once the drawer is even slightly open, edge tracking is reset and events pass through,
        // so drags here only start from a closed drawer.
        if (drawer.openFraction > 0.001f) {
            drawer.dragTracking = false
            drawer.dragging = false
            return super.onInterceptTouchEvent(ev)
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only touches starting at the left edge may open the drawer
                if (ev.x <= drawer.dp(20f)) {
                    // Tracking begins, but dragging waits for movement. The velocity tracker
                    // restarts with this DOWN event.
                    drawer.dragTracking = true
                    drawer.dragging = false
                    drawer.downX = ev.x
                    drawer.downY = ev.y
                    drawer.resetVelocityTracker()
                    drawer.velocityTracker().addMovement(ev)
                } else {
                    drawer.dragTracking = false
                    drawer.dragging = false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!drawer.dragTracking) return super.onInterceptTouchEvent(ev)
                drawer.velocityTracker().addMovement(ev)
                val dx = ev.x - drawer.downX
                val dy = ev.y - drawer.downY
                val slop = drawer.touchSlop
                // A drag is recognised when dx passes the slop and exceeds 1.25 × |dy|. With slop
                // 8, dx 20 and dy 10 qualify (20 > 12.5), but dx 20 and dy 18 do not (20 < 22.5).
                if (dx > slop && dx > kotlin.math.abs(dy) * 1.25f) {
                    drawer.settleAnimator?.cancel()
                    drawer.dragging = true
                    drawer.dragStartX = ev.x
                    drawer.dragStartFraction = drawer.openFraction
                    // Returning true takes the rest of the gesture for onTouchEvent, and the
                    // parent is told not to intercept it.
                    drawer.parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                // A mostly vertical move past the slop ends tracking, so children such as
                // scrolling lists keep the gesture.
                if (kotlin.math.abs(dy) > slop && kotlin.math.abs(dy) > kotlin.math.abs(dx)) {
                    drawer.dragTracking = false
                    drawer.resetVelocityTracker()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (!drawer.dragging) {
                    drawer.dragTracking = false
                    drawer.resetVelocityTracker()
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val drawer = activity.sessionDrawer ?: return super.onTouchEvent(event)
        // Only an edge gesture that is being tracked or dragged is handled here; all other events
        // get default handling.
        if (!drawer.dragTracking && !drawer.dragging) return super.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (drawer.dragTracking) return true
            }
            MotionEvent.ACTION_MOVE -> {
                drawer.velocityTracker().addMovement(event)
                // This is the same recognition test as in interception, for gestures that reach
                // this method directly.
                if (!drawer.dragging) {
                    val dx = event.x - drawer.downX
                    val dy = event.y - drawer.downY
                    val slop = drawer.touchSlop
                    if (dx > slop && dx > kotlin.math.abs(dy) * 1.25f) {
                        drawer.settleAnimator?.cancel()
                        drawer.dragging = true
                        drawer.dragStartX = event.x
                        drawer.dragStartFraction = drawer.openFraction
                    } else if (kotlin.math.abs(dy) > slop && kotlin.math.abs(dy) > kotlin.math.abs(dx)) {
                        drawer.dragTracking = false
                        drawer.resetVelocityTracker()
                        return super.onTouchEvent(event)
                    }
                }
                if (!drawer.dragging) {
                    if (drawer.dragTracking) return true
                    return super.onTouchEvent(event)
                }
                // The fraction is the start fraction plus finger travel over the drawer width. For
                // example, start 0 and 150 px travel on a 300 px drawer give 0.5. The width is
                // floored at 1 to avoid division by zero.
                val width = drawer.drawerWidth().coerceAtLeast(1)
                drawer.setOpenFraction((drawer.dragStartFraction + (event.x - drawer.dragStartX) / width).coerceIn(0f, 1f))
                return true
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (!drawer.dragging) {
                    drawer.dragTracking = false
                    drawer.resetVelocityTracker()
                    return super.onTouchEvent(event)
                }
                val velocityTracker = drawer.velocityTracker()
                velocityTracker.addMovement(event)
                // Velocity is measured in pixels per second and capped at velocityMax.
                velocityTracker.computeCurrentVelocity(1000, drawer.velocityMax)
                val velocity = velocityTracker.xVelocity
                drawer.resetVelocityTracker()
                drawer.dragging = false
                drawer.dragTracking = false
                // A fast fling decides the direction; otherwise snap by the current position
                val target = when {
                    // A cancelled gesture ignores velocity. A release faster than flingVelocity in
                    // either direction wins; a slower one opens at 0.42 or more, so 0.45 opens and
                    // 0.40 closes.
                    event.actionMasked == MotionEvent.ACTION_CANCEL -> if (drawer.openFraction >= 0.5f) 1f else 0f
                    velocity > drawer.flingVelocity -> 1f
                    velocity < -drawer.flingVelocity -> 0f
                    else -> if (drawer.openFraction >= 0.42f) 1f else 0f
                }
                drawer.settle(target, animate = true)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // On API 29 and later, a strip 24 dp wide and 200 dp tall at the left edge, below the last
        // top inset, is excluded from system gestures so that edge swipes reach this layout.
        // Failures are ignored.
        if (Build.VERSION.SDK_INT >= 29) {
            try {
                systemGestureExclusionRects = listOf(
                    Rect(
                        0,
                        activity.lastAppliedTopInset,
                        activity.dp(24f),
                        activity.lastAppliedTopInset + activity.dp(200f)
                    )
                )
            } catch (_: Throwable) {
            }
        }
    }
}
