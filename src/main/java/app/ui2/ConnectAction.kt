package app.ui2

import android.app.Activity
import androidx.media3.common.util.TaskRunnable
import com.cysarel.DaniVoiceService
import com.cysarel.MainActivity

/**
 * Mode 0 is built from a CloudPc and first shows the terms dialog. Mode 1 does the pairing, and
 * its payload is the PC id, which may be null.
 */
class ConnectAction private constructor(
    private val mode: Int,
    private val activity: Activity,
    private val firstUrl: String,
    private val secondUrl: String,
    private val thirdUrl: String,
    private val fourthUrl: String,
    private val fifthUrl: String,
    private val sixthUrl: String,
    private val seventhUrl: String,
    private val payload: Any?
) : () -> Unit {
    constructor(
        activity: Activity,
        firstUrl: String,
        secondUrl: String,
        thirdUrl: String,
        fourthUrl: String,
        fifthUrl: String,
        sixthUrl: String,
        seventhUrl: String,
        pcId: String?
    ) : this(1, activity, firstUrl, secondUrl, thirdUrl, fourthUrl, fifthUrl, sixthUrl, seventhUrl, pcId)

    constructor(
        cloud: CloudPc,
        activity: Activity,
        firstUrl: String,
        secondUrl: String,
        thirdUrl: String,
        fourthUrl: String,
        fifthUrl: String,
        sixthUrl: String,
        seventhUrl: String
    ) : this(0, activity, firstUrl, secondUrl, thirdUrl, fourthUrl, fifthUrl, sixthUrl, seventhUrl, cloud)

    override fun invoke() {
        if (mode == 0) {
            val cloud = payload as CloudPc
            // Accepting the terms re-enters this class in mode 1, carrying only the PC's id.
            PairingDialogs.showTermsDialog(activity, ConnectAction(activity, firstUrl, secondUrl, thirdUrl, fourthUrl, fifthUrl, sixthUrl, seventhUrl, cloud.pcId))
        } else {
            // The pairing is saved before the client reset and the prefs and UI refresh that
            // follow.
            PairingStore.savePairing(activity, firstUrl, secondUrl, thirdUrl, fourthUrl, fifthUrl, sixthUrl, seventhUrl)
            ApiClient.reset()
            VoiceActions.onPrefsChanged(activity)
            (activity as? MainActivity)?.refreshUi()
            // The remaining work runs on a new background thread, off the caller's thread.
            Thread(TaskRunnable(activity, payload as String?, firstUrl, 7)).start()
        }
    }
}
