package app.ui2

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * The rounded-rectangle outline of a view, [radiusPx] at every corner, so clipToOutline rounds
 * its content (photo cards, video cards). [mode] 0 is this shape; no other shape is used.
 */
class RoundRectOutline(private val radiusPx: Float, mode: Int = 0) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
    }
}
