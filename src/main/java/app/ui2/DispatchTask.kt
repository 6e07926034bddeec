/*
 * Runs one of ten jobs picked by an integer kind: nine fixed values and a catch-all. The
 * constructors differ only in argument order, and run() casts target and payload back to the types
 * each kind expects. If a caller pairs a kind with the wrong types, the cast throws
 * ClassCastException. Some kinds do slow work on the thread that runs the task and then post
 * follow-up work to a main handler. Kind 3 hands its prepared image to kind 4, the patch fetch
 * (kind 5) reports through a callback, and the catch-all posts toast or update-check tasks. The
 * remaining kinds touch activities directly with toasts, refreshUi and dialog dismissal.
 */
package app.ui2

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import android.widget.Toast
import com.cysarel.AssistActivity
import com.cysarel.MainActivity

// Runnable that runs one of several UI and background tasks, selected by [kind].
class DispatchTask private constructor(
    val kind: Int,
    val target: Any,
    val flag: Boolean,
    val payload: Any?
) : Runnable {
    /**
     * Takes kind last and passes the context as target. The primary constructor takes kind first.
     */
    constructor(context: Context, flag: Boolean, payload: Any?, kind: Int) : this(kind, context, flag, payload)

    /**
     * Fixes kind to 1, so run() encodes this bitmap for this activity.
     */
    constructor(bitmap: Bitmap, activity: AssistActivity, flag: Boolean) : this(1, activity, flag, bitmap)

    constructor(target: Any, payload: Any?, flag: Boolean, kind: Int) : this(kind, target, flag, payload)

    /**
     * Any kind outside 0 to 8 falls into the else branch, which pings the server.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val result = payload as Pair<*, *>
                AssistActivity.onScreenshotEncoded(target as AssistActivity, result, flag)
            }
            1 -> {
                val activity = target as AssistActivity
                AssistActivity.encodeScreenshotAndPost(payload as Bitmap, activity, flag)
            }
            2 -> {
                val icon = payload as ImageView
                AssistActivity.restoreCopyIcon(target as AssistActivity, icon, flag)
            }
            3 -> {
                val bitmap = target as Bitmap
                val sheet = payload as VoiceOverlaySession
                // 1600 and 84 go to MediaCache.prepareImage as given.
                val prepared = MediaCache.prepareImage(bitmap, 1600, 84)
                // The image is prepared on the current thread. The result is then posted to the
                // sheet's main handler as kind 4, so the view changes happen there.
                sheet.mainHandler.post(DispatchTask(sheet, prepared, flag, 4))
            }
            4 -> {
                val sheet = target as VoiceOverlaySession
                // Cleared before the hiding check, so the flag resets even when no UI is updated.
                sheet.screenshotReady = false
                if (!sheet.hiding) {
                    val prepared = payload as Pair<*, *>?
                    if (prepared != null) {
                        // The pair's first element is taken as the screenshot bytes.
                        // screenshotPending marks that an attachment exists.
                        AssistantSession.setPendingScreenshot(prepared.first as ByteArray?)
                        sheet.screenshotPending = true
                        sheet.attachRow?.background = sheet.createBackground(true)
                        sheet.attachLabel?.let {
                            val appContext = Localizer.appContext
                            it.text = if (appContext != null) Localizer.localize(appContext, "Đã đính kèm màn hình ✓", "Screen attached ✓") else "Screen attached ✓"
                            // flag chooses between the two label colours.
                            it.setTextColor(Color.parseColor(if (flag) "#7DD3FC" else "#0284C7"))
                        }
                        // Voice capture starts here only when RECORD_AUDIO is granted and the
                        // voice service is connected. Without a connection the service is only
                        // woken.
                        if (sheet.context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            if (AssistantSession.isVoiceServiceConnected()) {
                                AssistantSession.startVoiceCapture()
                            } else {
                                val context = sheet.context
                                VoiceActions.wakeService(context)
                            }
                        }
                    } else {
                        sheet.attachLabel?.let {
                            val appContext = Localizer.appContext
                            it.text = if (appContext != null) Localizer.localize(appContext, "Không chụp được màn hình này", "Could not capture this screen") else "Could not capture this screen"
                        }
                    }
                }
            }
            5 -> {
                val context = target as Context
                val notify = flag
                val callback = payload as ((Boolean, Int) -> Unit)?
                var latest = LivePatchManager.current.patchSeq
                var ok = true

                try {
                    val json = ApiClient.request(context, "GET", "/api/patch?app=cysarel", null, false, 5000, 7500)
                    // A missing reply or "ok": false counts as failure. A reply without "ok" is
                    // accepted.
                    if (json == null || !json.optBoolean("ok", true)) {
                        ok = false
                    } else {
                        val oldPatch = LivePatchManager.current
                        val parsed = LivePatchManager.parsePatch(json)
                        latest = parsed.patchSeq
                        // A sequence number that is not newer only clears ok. A parsed patch that
                        // still differs is installed below. For example, with current seq 5 and
                        // server seq 5 with other content, the patch is stored but nobody is
                        // notified, and the callback gets (false, 5).
                        if (latest <= oldPatch.patchSeq) {
                            ok = false
                        }

                        try {
                            if (parsed != oldPatch) {
                                LivePatchManager.current = parsed
                                try {
                                    // The in-memory patch is set first. A failure to persist the
                                    // raw JSON is swallowed and leaves it in place.
                                    val sharedPrefs = context.getSharedPreferences("cysarel_live_patch", Context.MODE_PRIVATE)
                                    sharedPrefs.edit().putString("raw_patch_json", json.toString()).apply()
                                } catch (_: Throwable) {
                                }
                                // Posted only when the patch actually changed.
                                LivePatchManager.mainHandler.post(EventDispatchTask(2))
                            }

                            // Notifies only when requested, when the fetch counts as successful,
                            // and when the sequence number is positive.
                            if (notify && ok && latest > 0) {
                                LivePatchManager.mainHandler.post {
                                    LivePatchManager.notifyPatchApplied(context, latest)
                                }
                            }
                        } catch (_: Throwable) {
                        }
                    }
                } catch (_: Throwable) {
                    // Any throwable from the request or parsing marks failure. Errors while
                    // installing are caught by the inner try and leave ok as it was.
                    ok = false
                }

                // Reset whatever the fetch outcome, before the callback is posted.
                LivePatchManager.fetching.set(false)
                if (callback != null) {
                    val version = latest
                    val handler = LivePatchManager.mainHandler
                    // The callback receives ok and latest on the main handler, not on this thread.
                    handler.post(VoiceActionTask(callback, ok, version))
                }
            }
            6 -> {
                val activity = target as Activity
                val paired = flag
                val pcName = payload as String
                // Returns before refreshing or notifying. In that case the pairing callback is
                // neither invoked nor cleared.
                if (activity.isFinishing || activity.isDestroyed) return
                val mainActivity = activity as? MainActivity
                mainActivity?.refreshUi()

                val english = if (paired) "Paired successfully with " + pcName else "Saved pairing for " + pcName + " (check Wi-Fi/Tailscale connection)"
                val localizedText = Localizer.localize(activity, if (paired) "Đã ghép đôi thành công với " + pcName else "Đã lưu cấu hình ghép đôi " + pcName + " (kiểm tra kết nối Wi-Fi/Tailscale)", english)
                Toast.makeText(activity, localizedText, Toast.LENGTH_LONG).show()
                PairingCallbacks.callback?.invoke(paired)
                // Cleared after one invocation, so a stored callback fires at most once.
                PairingCallbacks.callback = null
            }
            7 -> {
                val activity = target as Activity
                val dialog = payload as Dialog
                // Unlike kind 6, this checks only isFinishing.
                if (activity.isFinishing) return
                val mainActivity = activity as? MainActivity
                mainActivity?.refreshUi()
                val connected = flag
                val msg = if (connected) {
                    Localizer.localize(activity, "Kết nối Hey Dani Server thành công!", "Connected to Hey Dani Server!")
                } else {
                    Localizer.localize(activity, "Đã lưu. Chưa ping được máy chủ – hãy kiểm tra IP/Token.", "Saved, but server ping failed – check IP/Token.")
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                // After a failed ping the dialog stays open.
                if (connected && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
            8 -> {
                val mainActivity = payload as MainActivity
                // In this kind the target is the icon and the payload is the activity.
                MainActivity.onCopyAssistantText(target as ImageView, mainActivity, flag)
            }
            else -> {
                val context = target as Context
                // The ping runs on the calling thread. A null reply leaves serverInfo null and the
                // version empty.
                val serverInfo = ApiClient.pingServer(context)
                val serverVersion = serverInfo?.optString("cysarel_version", "")?.trim() ?: ""
                // "cysarel_version" is preferred over "version". Without a ping reply both are
                // empty.
                val version = if (serverVersion.isNotEmpty()) serverVersion else serverInfo?.optString("version", "")?.trim() ?: ""

                val handler = UpdateUtils.mainHandler
                val isNewer = UpdateUtils.isNewerVersion(version)
                // The version event is published whether or not the version is newer.
                VoiceStateStore.updateState(VersionEvent(serverInfo, isNewer, version))

                if (isNewer) {
                    val activity = payload as Activity?
                    if (activity != null && !activity.isFinishing) {
                        handler.post(ToastTask(activity, version, 1))
                        // A newer version with a live activity shows the toast and returns,
                        // skipping the UpdateCheckTask even when flag is set.
                        return
                    }
                }
                if (flag) {
                    // Otherwise, the check result is posted only when flag asks for it.
                    handler.post(UpdateCheckTask(serverInfo, isNewer, version, context))
                }
            }
        }
    }
}
