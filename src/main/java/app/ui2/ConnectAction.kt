package app.ui2

import android.app.Activity
import androidx.media3.common.util.TaskRunnable
import com.cysarel.DaniVoiceService
import com.cysarel.MainActivity

/**
 * Mode 0 is built from a CloudPc and first shows the terms dialog. Mode 1 does the pairing, and
 * its payload is the id of the PC it replaces, which may be null.
 */
class ConnectAction private constructor(
    private val mode: Int,
    private val activity: Activity,
    private val pcName: String,
    private val lanUrl: String,
    private val tailscaleUrl: String,
    private val extUrl: String,
    private val token: String,
    private val pcId: String,
    private val e2eeKey: String,
    private val payload: Any?
) : () -> Unit {
    constructor(
        activity: Activity,
        pcName: String,
        lanUrl: String,
        tailscaleUrl: String,
        extUrl: String,
        token: String,
        pcId: String,
        e2eeKey: String,
        replacePcId: String?
    ) : this(1, activity, pcName, lanUrl, tailscaleUrl, extUrl, token, pcId, e2eeKey, replacePcId)

    constructor(
        cloud: CloudPc,
        activity: Activity,
        pcName: String,
        lanUrl: String,
        tailscaleUrl: String,
        extUrl: String,
        token: String,
        pcId: String,
        e2eeKey: String
    ) : this(0, activity, pcName, lanUrl, tailscaleUrl, extUrl, token, pcId, e2eeKey, cloud)

    override fun invoke() {
        if (mode == 0) {
            val cloud = payload as CloudPc
            // Accepting the terms re-enters this class in mode 1, carrying only the replaced PC's id.
            PairingDialogs.showTermsDialog(activity, ConnectAction(activity, pcName, lanUrl, tailscaleUrl, extUrl, token, pcId, e2eeKey, cloud.pcId))
        } else {
            // The pairing is saved before the client reset and the prefs and UI refresh that
            // follow.
            PairingStore.savePairing(activity, pcName, lanUrl, tailscaleUrl, extUrl, token, pcId, e2eeKey)
            ApiClient.reset()
            VoiceActions.onPrefsChanged(activity)
            (activity as? MainActivity)?.refreshUi()
            // The remaining work runs on a new background thread, off the caller's thread.
            Thread(TaskRunnable(activity, payload as String?, pcName, 7)).start()
        }
    }
}
