/*
 * Runnable that brings an open dialog into line with a snapshot. It sets the narrate and
 * auto-route switches from the snapshot. When the reported APK version passes isNewerVersion, it
 * also switches the title, badge, button text, icon and background to the update look. Otherwise
 * these views are left as they are.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ui2.UpdateUtils.isNewerVersion
import kotlin.math.roundToInt

class UpdateBannerRunnable(
    val dialog: Dialog,
    val activity: Activity,
    val narrateSwitch: ToggleSwitchView,
    val snap: DaniUiSnapshot,
    val autoRouteSwitch: ToggleSwitchView,
    val titleText: TextView,
    val badgeLayout: LinearLayout,
    val updateButtonText: TextView,
    val darkMode: Boolean,
    val updateIcon: ImageView,
    val updateButton: LinearLayout,
) : Runnable {
    override fun run() {
        // The runnable may run after the dialog closed or the activity began finishing; then no
        // view is touched.
        if (!dialog.isShowing || activity.isFinishing) return
        // The switch is set only when it differs from the snapshot, so a matching switch is left
        // alone.
        if (narrateSwitch.isChecked != snap.narrateIdeTasks) {
            narrateSwitch.setChecked(snap.narrateIdeTasks, false)
        }
        if (autoRouteSwitch.isChecked != snap.autoRoutePinned) {
            autoRouteSwitch.setChecked(snap.autoRoutePinned, false)
        }
        val latest = snap.latestApkVersion
        // An empty version means none was reported, and the update views stay as they are.
        if (latest.isNotEmpty()) {
            if (isNewerVersion(latest)) {
                titleText.text = Localizer.format("B\u1ea3n c\u1eadp nh\u1eadt v{0} m\u1edbi", "New update v{0}", latest)
                badgeLayout.visibility = View.VISIBLE
                updateButtonText.text = Localizer.format("C\u1eadp nh\u1eadt v{0}", "Update v{0}", latest)
                val textColor = if (darkMode) Color.parseColor("#FAF5F2") else Color.WHITE
                updateButtonText.setTextColor(textColor)
                // At density 3 the icon is 43.5px, rounded to 44px; the stroke is 5.55px. Both are
                // kept at least 1.
                val iconSize = (14.5f * activity.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
                val iconStroke = (1.85f * activity.resources.displayMetrics.density).coerceAtLeast(1.0f)
                updateIcon.setImageDrawable(IconDrawable(IconType.DOWNLOAD, textColor, iconSize, iconStroke))
                // A new background drawable is built on every run that shows an update.
                updateButton.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 12.0f * activity.resources.displayMetrics.density
                    setColor(if (darkMode) Color.parseColor("#22FFFFFF") else 0xFF0F172A.toInt())
                }
            }
        }
    }
}
