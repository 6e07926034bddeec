package app.ui2

import android.app.Activity
import kotlin.jvm.internal.Ref

/**
 * The brain-source section's sync (BrainSourceSectionHolder, run by TaskRunnable kinds 9 and 10
 * once the settings sheet shows): the computer's AI settings replace the stored ones, and [onFresh]
 * redraws the form, unless the user has already [touched] it meanwhile.
 */
class ModelRefreshAction(
    private val activity: Activity,
    private val touched: Ref.BooleanRef,
    private val onFresh: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val ctx = activity.applicationContext
        Thread({
            val resp = ApiClient.request(ctx, "GET", "/api/dani/settings", null, true, 4000, 6000)
            if (!resp.optBoolean("ok", false) || touched.element) return@Thread
            ApiClient.applyRemoteConfig(ctx, resp, false)
            activity.runOnUiThread {
                if (!touched.element && !activity.isFinishing) onFresh()
            }
        }, "CysaRel-BrainSync").apply {
            isDaemon = true
            start()
        }
    }
}
