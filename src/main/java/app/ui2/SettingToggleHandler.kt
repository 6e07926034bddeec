/*
 * Handles a session drawer's switches. The one-argument call routes the new value by mode to a
 * voice setting or the panel toggle. Any other mode, including the default 7 from the secondary
 * constructor, goes to the composer auto-correct preference. The two-argument call ignores index:
 * it stops the speaking item if playback is active, otherwise it starts playback with the inverted
 * flag.
 */
package app.ui2

import com.cysarel.MainActivity

internal class SettingToggleHandler(
    private val host: SessionDrawer,
    private val mode: Int
) : (Boolean) -> Unit, (Boolean, Int) -> Unit {

    constructor(host: SessionDrawer) : this(host, 7)

    override fun invoke(enabled: Boolean, index: Int) {
        val state = VoiceStateStore.state
        if (Playback.isActive(state.speakingTtsId)) {
            host.setActive(false)
            Playback.stop(host.activity, state.speakingTtsId)
        } else {
            val activity = host.activity
            Playback.start(activity, !enabled, activity)
        }
    }

    override fun invoke(enabled: Boolean) {
        when (mode) {
            0 -> VoiceActions.setVoiceEnabled(host.activity, enabled)
            1 -> VoiceActions.setPlayOnPhone(host.activity, enabled)
            2 -> VoiceActions.setVoiceNotifyService(host.activity, enabled)
            3 -> host.onPanelToggle(enabled)
            4 -> {
                VoiceActions.setPassiveHotword(host.activity, enabled)
                val activity = host.activity
                if (enabled) {
                    // A result of 0 means granted, so any other result requests the microphone.
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                        // 2099: request code for the microphone permission
                        activity.requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 2099)
                    }
                    // Without finished voice setup, the setup view is shown and the panel opened.
                    if (!PairingStore.isVoiceSetupDone(activity)) {
                        host.voiceSetup.show(true, true, false)
                        host.onPanelToggle(true)
                    }
                }
                // Runs on both enabling and disabling, after the preference is saved.
                VoiceActions.onPrefsChanged(activity)
            }
            5 -> VoiceActions.setNarrateIdeTasks(host.activity, enabled)
            else -> {
                // Saves the flag with apply, then lets MainActivity, when host.activity is one,
                // apply it.
                PairingStore.getPrefs(host.activity).edit()
                    .putBoolean("composer_auto_correct_enabled", enabled).apply()
                (host.activity as? MainActivity)?.applyComposerAutoCorrect()
            }
        }
    }
}
