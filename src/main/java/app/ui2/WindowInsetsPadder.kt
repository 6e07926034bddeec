/*
 * Insets listener that adds the top system inset to the status-bar layout's fixed dp top padding
 * and the bottom inset to the nav-bar layout's bottom padding, then returns the insets unchanged.
 */
package app.ui2

import android.view.View
import android.view.WindowInsets
import android.widget.LinearLayout
import com.cysarel.MainActivity

class WindowInsetsPadder(
    private val statusBar: LinearLayout,
    private val ctx: MainActivity,
    private val navBar: LinearLayout
) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, insets: WindowInsets): WindowInsets {
        val top = insets.systemWindowInsetTop
        val bottom = insets.systemWindowInsetBottom
        statusBar.setPadding(ShapeTools.dpToPx(ctx, 8f), ShapeTools.dpToPx(ctx, 8f) + top, ShapeTools.dpToPx(ctx, 10f), ShapeTools.dpToPx(ctx, 6f))
        navBar.setPadding(ShapeTools.dpToPx(ctx, 12f), ShapeTools.dpToPx(ctx, 6f), ShapeTools.dpToPx(ctx, 12f), ShapeTools.dpToPx(ctx, 12f) + bottom)
        return insets
    }
}
