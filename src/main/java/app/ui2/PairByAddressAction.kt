package app.ui2

import android.app.Activity
import android.app.Dialog
import androidx.media3.common.util.TaskRunnable
import com.cysarel.MainActivity

/**
 * Pairs by the addresses and token typed into the computers sheet, once the terms are accepted:
 * [lanUrl] is the computer's LAN address, [directUrl] its Tailscale or Internet one. With
 * [replacing], [replacePcId] is the computer this one takes the place of at the plan's limit; it
 * also leaves the account. The ping and account sync run on a background thread (TaskRunnable
 * kind 11), which then reports and closes [dialog] when the computer answered.
 */
class PairByAddressAction(
    private val lanUrl: String,
    private val directUrl: String,
    private val replacing: Boolean,
    private val activity: Activity,
    private val token: String,
    private val replacePcId: String?,
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        // The paired computer typed again keeps its name, id and key; any other address is a new
        // computer, so the old id and key are not carried over to it.
        val same = lanUrl.isNotEmpty() && PairingStore.normalizeUrl(lanUrl).equals(PairingStore.getPrimaryUrl(activity), ignoreCase = true) ||
            directUrl.isNotEmpty() && PairingStore.normalizeUrl(directUrl).equals(PairingStore.getDiscoveredDirectUrl(activity), ignoreCase = true)
        PairingStore.savePairing(
            activity,
            if (same) PairingStore.getPairedPcName(activity) else "",
            lanUrl,
            "",
            directUrl,
            token,
            if (same) null else "",
            if (same) null else "",
        )
        ApiClient.reset()
        VoiceActions.onPrefsChanged(activity)
        (activity as? MainActivity)?.refreshUi()
        Thread(TaskRunnable(activity, if (replacing) replacePcId else null, dialog, 11)).start()
    }
}
