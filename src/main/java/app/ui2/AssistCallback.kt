/*
 * Routes one untyped callback value by kind: kind 0 casts it to Boolean for the voice-notify
 * setting, and every other kind casts it to a Bitmap screenshot.
 */
package app.ui2

import android.graphics.Bitmap
import com.cysarel.AssistActivity

class AssistCallback(
    private val activity: AssistActivity,
    private val kind: Int
) : Function1<Any?, Unit> {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                VoiceActions.setVoiceNotifyService(activity, value as Boolean)
            }
            else -> {
                val bitmap = value as Bitmap
                activity.onScreenshotAvailable(bitmap)
            }
        }
    }
}
