/*
 * Sets the shared flag to true whenever the view gains focus. Losing focus leaves it unchanged,
 * and every variant behaves the same.
 */
package app.ui2

import android.view.View
import kotlin.jvm.internal.Ref

class FocusTouchListener(val brainUserTouched: Ref.BooleanRef, val variant: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (variant) {
            0 -> if (hasFocus) brainUserTouched.element = true
            else -> if (hasFocus) brainUserTouched.element = true
        }
    }
}
