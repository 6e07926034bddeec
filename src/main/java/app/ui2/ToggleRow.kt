package app.ui2

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One switch of the settings sheet: its [title] and its [switch], which a tap anywhere on the row
 * flips. Each change goes to [action] with the row and the new state (MainLambda mode 5), a
 * ToggleHandler mode or a StateTransform around a ToggleCallback.
 */
class ToggleRow(
    activity: Activity,
    title: String,
    checked: Boolean,
    action: (ToggleRow, Boolean) -> Any?,
) : LinearLayout(activity) {
    val switch = ToggleSwitchView(activity, checked)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = (10f * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        addView(TextView(activity).apply {
            text = title
            textSize = 14.5f
            setTextColor(ThemeColors.textPrimary(ThemeColors.isDarkMode(activity)))
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(switch)
        switch.checkedListener = MainLambda(action, this)
        setOnClickListener(ToggleClickListener(switch))
    }
}
