package app.ui2

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean
import android.widget.Toast

/**
 * Live UI patch state. The last raw patch is cached in the "cysarel_live_patch" preferences and loaded once;
 * refreshes run on a daemon background thread, and only one runs at a time.
 */
object LivePatchManager {

    private const val PREFS_NAME = "cysarel_live_patch"
    private const val KEY_RAW = "raw_patch_json"

    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    val loading = AtomicBoolean(false)
    val fetching = AtomicBoolean(false)

    /** Current patch state, replaced whole; starts with the defaults. */
    @Volatile
    var current: PatchState = run {
        val ctx = Localizer.appContext
        // If Localizer.appContext is null on first access, the hint stays "Ask Dani".
        PatchState(0, 1.0f, 1.0f, 1.0f, ctx?.let { Localizer.localized(it, "Hỏi Dani", "Ask Dani") } ?: "Ask Dani", "", "", "")
    }

    /** Loads the cached raw patch once, so the UI starts on the last-known state. */
    fun loadCachedPatch(context: Context) {
        // loading is set before the read and never cleared here, so the cache is read at most once
        // per process, even after a failed parse.
        if (!loading.compareAndSet(false, true)) return
        try {
            val ctx = context.applicationContext
            val cached = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_RAW, null)
            // A missing or blank cache keeps the defaults. Malformed JSON throws into the catch
            // below and also keeps the current state.
            if (!cached.isNullOrBlank()) current = parsePatch(JSONObject(cached))
        } catch (_: Throwable) {
            // keep the current state
        }
    }

    fun readClampedFloat(obj: JSONObject, key: String, maxValue: Float): Float {
        // A missing key, NaN or infinity gives 1.0. Other values clamp to [0.2, maxValue], so 5.0
        // with max 3.0 gives 3.0.
        if (!obj.has(key)) return 1.0f
        val v = obj.optDouble(key, 1.0)
        return if (v.isNaN() || v.isInfinite()) 1.0f else v.toFloat().coerceIn(0.2f, maxValue)
    }

    /** Builds a PatchState from raw patch JSON. The ui values are read from a top-level "ui" object, else
     *  from "patch"."ui", else from "patch", else from the top level. A missing or default idle hint falls
     *  back to the localized default. */
    fun parsePatch(p: JSONObject): PatchState {
        val patch = p.optJSONObject("patch")
        // patch_seq/seq may be top-level or inside "patch"; negative values become 0.
        val seqRaw = when {
            // Precedence is top-level patch_seq, then patch.patch_seq, then top-level seq, then
            // patch.seq.
            p.has("patch_seq") -> p.optInt("patch_seq", 0)
            patch?.has("patch_seq") == true -> patch.optInt("patch_seq", 0)
            p.has("seq") -> p.optInt("seq", 0)
            patch?.has("seq") == true -> patch.optInt("seq", 0)
            else -> 0
        }
        val seq = if (seqRaw < 0) 0 else seqRaw

        val topUi = p.optJSONObject("ui")
        val ui: JSONObject = topUi ?: patch?.optJSONObject("ui") ?: patch ?: p

        val speed = readClampedFloat(ui, "particle_speed", 3.0f)
        val drift = readClampedFloat(ui, "particle_drift_scale", 2.5f)
        val halo = readClampedFloat(ui, "halo_intensity", 2.0f)

        var hint = ui.optString("capsule_idle_hint", "")
        // A hint equal to the default text is treated like a missing one, so it is localized
        // again.
        if (hint.isEmpty() || hint == "Hỏi Dani") hint = if (Localizer.appContext != null) Localizer.localized(Localizer.appContext!!, "Hỏi Dani", "Ask Dani") else "Ask Dani"

        val emptyTitle = ui.optString("empty_title", "")
        val emptySub = ui.optString("empty_subtitle", "")
        val bannerText = ui.optString("banner", "")

        return PatchState(
            patchSeq = seq,
            particleSpeed = speed,
            particleDriftScale = drift,
            haloIntensity = halo,
            capsuleIdleHint = hint,
            emptyTitle = emptyTitle,
            emptySubtitle = emptySub,
            banner = bannerText
        )
    }

    /** Starts a patch refresh on a daemon thread; if one is already running, only posts [completion] to the main thread. */
    fun refreshPatch(context: Context, forceRefresh: Boolean, completion: Function2<*, *, *>?) {
        loadCachedPatch(context)
        val ctx = context.applicationContext

        // Only the caller that flips fetching from false to true starts a thread. Other callers
        // just post completion, if any, and return.
        if (!fetching.compareAndSet(false, true)) {
            if (completion != null) mainHandler.post(PostedRunnable(completion, 7))
            return
        }
        // A daemon thread does not keep the JVM from exiting.
        Thread(DispatchTask(ctx, forceRefresh, completion, 5), "CysaRel-LivePatch").apply { isDaemon = true; start() }
    }

    /** A refresh the user asked for applied patch [seq]: a short notice says the content changed. */
    fun notifyPatchApplied(context: Context, seq: Int) {
        Toast.makeText(context, Localizer.localize(context, "Đã cập nhật nội dung (#$seq)", "Content updated (#$seq)"), Toast.LENGTH_SHORT).show()
    }

}
