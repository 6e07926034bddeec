/*
 * Builds a set_settings body from the brain source, provider, model, language and key, and posts
 * it to the settings endpoint. An ok response is applied locally with applyRemoteConfig.
 * AiConfigSaveRunnable then goes to the UI thread with the response, which may be null, plus the
 * views and refs it needs, so the UI step runs whether or not the save succeeded.
 * ApiClient.request returns its result directly, so run this off the main thread.
 */
package app.ui2

import android.app.Activity
import android.content.Context
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/** Saves the AI settings to the server, then hands the result to the UI thread. */
class SaveSettingsTask(
    val context: Context,
    val brainSource: String,
    val provider: String,
    val model: String,
    val apiKey: String?,
    val activity: Activity,
    val busyFlag: kotlin.jvm.internal.Ref.BooleanRef,
    val statusView: TextView,
    val onSaved: (() -> Unit)?,
    val message: String,
    val configRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
    val applyNow: Boolean,
    val titleView: TextView,
    val subtitleView: TextView,
    val container: LinearLayout,
    val settings: LinkedHashMap<*, *>,
    val liveRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
    val hintView: TextView,
    val modelInput: EditText,
    val keyInput: EditText,
) : Runnable {
    override fun run() {
        val ctx = context
        val body = JSONObject().put("action", "set_settings")
            .put("dani_brain_source", PairingStore.normalizeBrainSource(brainSource))
            .put("lang", PairingStore.getAppLanguage(ctx))
        body.put("dani_api_provider", PairingStore.normalizeProvider(provider))
        body.put("dani_api_model", model.trim())
        // The key is trimmed, and an empty result becomes null, e.g. "  " is left out of the body.
        var finalKey = apiKey
        if (finalKey != null) finalKey = finalKey.trim()
        if (finalKey.isNullOrEmpty()) finalKey = null
        val secret = finalKey
        // "***" is the masked placeholder for an already stored key; it is never sent back.
        if (secret != null && secret != "***") {
            body.put("dani_api_key", secret)
        }
        val saved = ApiClient.request(
            ctx, "POST", "/api/dani/settings", body, true, 5000, 10000
        )
        // A null response or ok false skips applyRemoteConfig.
        if (saved?.optBoolean("ok", false) == true) {
            ApiClient.applyRemoteConfig(ctx, saved, false)
        }
        activity.runOnUiThread(
            AiConfigSaveRunnable(
                activity,
                busyFlag,
                statusView,
                onSaved,
                saved,
                message,
                configRef,
                applyNow,
                titleView,
                subtitleView,
                container,
                settings,
                liveRef,
                hintView,
                modelInput,
                keyInput,
            )
        )
    }
}
