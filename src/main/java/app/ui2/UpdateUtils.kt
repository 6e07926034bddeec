/*
 * Starts the app's update work: a background update task, a browser download for a version tag,
 * and a numeric comparison of a remote version against the installed 1.0.41. The work runs on
 * daemon threads that hold the application context, and the download shows a toast before its
 * thread starts. No APK is kept locally, so installing always goes back to the browser download.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object UpdateUtils {

    /**
     * Created when the object first loads and bound to the main looper.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    fun runBackgroundUpdate(ctx: Context, alsoPc: Boolean, activity: Activity?) {
        val appCtx = ctx.applicationContext
        // The thread receives the application context rather than the passed one and is a daemon,
        // so it does not keep the process alive.
        Thread(DispatchTask(appCtx, activity, alsoPc, 9)).apply {
            isDaemon = true
            start()
        }
    }

    fun startUpdateDownload(activity: Activity, versionTag: String) {
        var tag = versionTag
        // Blank tags become latest. Any character other than letters, digits and . _ + - is then
        // dropped, so " v1.2 beta" becomes v1.2beta.
        if (tag.isBlank()) tag = "latest"
        tag = tag.replace("[^0-9A-Za-z._+-]".toRegex(), "")
        val appCtx = activity.applicationContext
        val localeContext = Localizer.appContext
        // Localizer.pick chooses between the two texts when a locale context exists; otherwise the
        // English text is shown.
        val msg = if (localeContext != null) {
            Localizer.pick(
                localeContext,
                "\u0110ang t\u1ea3i b\u1ea3n c\u1eadp nh\u1eadt qua tr\u00ecnh duy\u1ec7t an to\u00e0n \u2013 t\u1ea3i xong b\u1ea1n ch\u1ea1m M\u1edf \u0111\u1ec3 c\u1eadp nh\u1eadt nh\u00e9",
                "Downloading update in browser \u2013 tap Open when finished to install",
            )
        } else {
            "Downloading update in browser \u2013 tap Open when finished to install"
        }
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
        Thread(androidx.media3.common.util.TaskRunnable(appCtx, tag, activity, 15), "CysaRel-OtaLaunch").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Updates download in the browser (startUpdateDownload), which installs them from there: the
     * app itself keeps no APK, so the update card always checks again.
     */
    fun hasDownloadedApk(version: String): Boolean = false

    /** Installing [version] is downloading it in the browser. */
    fun installApk(activity: Activity, version: String) = startUpdateDownload(activity, version)

    // Compares the installed version with the remote one, number by number.
    fun isNewerVersion(remoteVer: String): Boolean {
        // Removes one v or V prefix from each side, and equal strings are never counted as newer.
        val local = "1.0.41".trim().removePrefix("v").removePrefix("V")
        val remote = remoteVer.trim().removePrefix("v").removePrefix("V")
        if (remote.isEmpty() || remote == local) return false
        val localParts = local.split("[^0-9]+".toRegex()).mapNotNull { it.toIntOrNull() }
        val remoteParts = remote.split("[^0-9]+".toRegex())
            .mapNotNull { it.toIntOrNull() }
        if (localParts.isNotEmpty() && remoteParts.isNotEmpty()) {
            for (i in 0..maxOf(localParts.size, remoteParts.size) - 1) {
                val localPart = localParts.getOrElse(i) { 0 }
                val remotePart = remoteParts.getOrElse(i) { 0 }
                if (remotePart > localPart) return true
                if (remotePart < localPart) return false
            }
            return false
        }
        return remote != local
    }
}
