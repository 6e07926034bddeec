/*
 * Routes window inset callbacks by kind. Kind 0 goes to AssistActivity, kind 1 to a
 * VoiceOverlaySession handled here, and any other kind goes to MainActivity. The target must have
 * the type of its kind, or the cast throws.
 */
package app.ui2

import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import com.cysarel.AssistActivity
import com.cysarel.MainActivity

internal class InsetsListener(
    private val target: Any,
    private val kind: Int,
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets =
        when (kind) {
            0 -> AssistActivity.onApplyInsets(target as AssistActivity, view, insets)

            1 -> {
                val session = target as VoiceOverlaySession
                // Bottom navigation bar height in pixels, read through the API that matches the
                // SDK level and clamped at 0.
                val nav = if (android.os.Build.VERSION.SDK_INT >= 30) {
                    insets.getInsets(android.view.WindowInsets.Type.navigationBars()).bottom
                } else {
                    @Suppress("DEPRECATION")
                    insets.systemWindowInsetBottom
                }.coerceAtLeast(0)
                // Keep the overlay views above the navigation bar.
                if (nav != session.bottomInset) {
                    // The new height is stored first, so a repeat call with the same insets
                    // changes no layout; reassigning layoutParams requests a new layout pass.
                    session.bottomInset = nav
                    session.promptView?.let { p ->
                        (p.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                            lp.bottomMargin = nav + session.dpToPx(12f)
                            p.layoutParams = lp
                        }
                    }
                    session.attachRow?.let { row ->
                        (row.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                            lp.bottomMargin = nav + session.dpToPx(134f)
                            row.layoutParams = lp
                        }
                    }
                }
                VoiceOverlaySession.clearInsetsUpTree(session.rootLayout, view)
                // The insets are consumed, so child views do not apply them again.
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    WindowInsets.CONSUMED
                } else {
                    @Suppress("DEPRECATION")
                    insets.consumeSystemWindowInsets()
                }
            }

            else -> MainActivity.onApplyEdgeToEdgeInsets(target as MainActivity, view, insets)
        }
}
