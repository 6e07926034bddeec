/*
 * Click handler for the voice overlay. Mode 0 dismisses the overlay with its animation, and any
 * other mode toggles attaching the current screenshot. The toggle reads and writes the owner's
 * screenshotReady and screenshotPending flags, and once screenshotReady is set further clicks do
 * nothing. The bitmap is handed to a DispatchTask that runs on its own daemon thread.
 */
package app.ui2

import android.view.View

class AttachClickListener(
    private val owner: VoiceOverlaySession,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (mode) {
            0 -> owner.dismissWithAnimation()
            else -> {
                // Once a screenshot is marked ready, clicks are ignored, so it cannot be attached
                // a second time.
                if (!owner.screenshotReady) {
                    val ctx = owner.context
                    val themeMode = PairingStore.getAppThemeMode(ctx)
                    // A stored "dark" wins and "light" forces light, while any other stored value
                    // follows the system night-mode flag.
                    val isDark = themeMode == "dark" ||
                            (themeMode != "light" && (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)
                    // A pending attachment is cancelled here instead, and the row and label go
                    // back to their unselected look.
                    if (owner.screenshotPending) {
                        owner.screenshotPending = false
                        AssistantSession.cancelScreenshot()
                        owner.attachRow?.background = owner.createBackground(false)
                        owner.attachLabel?.let { tv ->
                            val localeContext = Localizer.appContext
                            tv.text = if (localeContext != null) {
                                Localizer.text(localeContext, "Đính kèm màn hình hiện tại", "Attach current screen")
                            } else {
                                "Attach current screen"
                            }
                            tv.setTextColor(if (isDark) 0xFFF8FAFC.toInt() else 0xFF0F172A.toInt())
                        }
                    } else {
                        // Attach the screenshot on a background thread
                        val bmp = owner.screenshot
                        // With no captured screenshot the click does nothing. Otherwise
                        // screenshotReady is set before the thread starts, so a second click
                        // cannot start another thread.
                        if (bmp != null) {
                            owner.screenshotReady = true
                            owner.attachLabel?.let { tv ->
                                val localeContext = Localizer.appContext
                                tv.text = if (localeContext != null) {
                                    Localizer.text(localeContext, "Đang đính kèm màn hình...", "Attaching screen...")
                                } else {
                                    "Attaching screen..."
                                }
                            }
                            val bitmapCopy = bmp
                            val encodeThread = Thread(DispatchTask(bitmapCopy, owner, isDark, 3), "CysaRel-AssistScreen")
                            // As a daemon, the thread does not keep the process alive.
                            encodeThread.isDaemon = true
                            encodeThread.start()
                        }
                    }
                }
            }
        }
    }
}
