package app.ui2

import android.view.View

class ToggleClickListener(
    private val owner: ToggleSwitchView
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Flips the owner's checked state, passing true as the second argument on every click.
        owner.setChecked(!owner.checked, true)
    }
}
