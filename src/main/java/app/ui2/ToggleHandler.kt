/*
 * Two-argument callback that always returns Unit. Modes 0 to 3 pass the second argument as the new
 * Boolean to one VoiceActions setter each. Any other mode installs an already downloaded update if
 * one exists, or otherwise starts a background update.
 */
package app.ui2

import android.app.Activity

class ToggleHandler(
    private val activity: Activity,
    private val mode: Int,
) : (Any?, Any?) -> Any {
    override fun invoke(p1: Any?, p2: Any?): Any {
        when (mode) {
            0 -> {
                VoiceActions.setVoiceEnabled(activity, p2 as Boolean)
            }
            1 -> {
                VoiceActions.setPlayOnPc(activity, p2 as Boolean)
            }
            2 -> {
                VoiceActions.setPlayOnPhone(activity, p2 as Boolean)
            }
            3 -> {
                VoiceActions.setNarrateIdeTasks(activity, p2 as Boolean)
            }
            else -> {
                // In this mode the first argument is the checked flag, and its negation is passed
                // to runBackgroundUpdate.
                val isChecked = p1 as Boolean
                val state = VoiceStateStore.state
                if (UpdateUtils.hasDownloadedApk(state.latestApkVersion)) {
                    UpdateUtils.installApk(activity, state.latestApkVersion)
                } else {
                    UpdateUtils.runBackgroundUpdate(activity, !isChecked, activity)
                }
            }
        }
        return Unit
    }
}
