/*
 * Handles clicks on a brain configuration form in one of three behaviours fixed at construction:
 * switching the brain source to "agent", switching it to "api", or saving the typed API settings.
 * The busy and saveBusy flags and the mode and model holders are Ref objects, so every listener
 * built from the same Refs reads and writes one shared state. When a behaviour proceeds, it
 * persists the choice through PairingStore, restyles the form with
 * PairingDialogs.applyApiFormStyle, calls onDone and hands the rest to
 * PairingDialogs.runSaveInBackground with a localized success toast. A switch to the source that
 * is already active only sets busy and plays the tap haptic.
 */
package app.ui2

import android.view.View
import android.widget.Toast

/**
 * The primary constructor is private, so mode can only be 0, 1 or 2, through the internal
 * constructors below. Those constructors take the same parameters in different orders, which gives
 * each one a distinct signature. The argument order at the call site therefore picks the
 * behaviour, and swapping two views of the same type changes which one each slot uses.
 */
internal class ModeSwitchListener private constructor(
    private val mode: Int,
    private val busy: kotlin.jvm.internal.Ref.BooleanRef,
    private val saveBusy: kotlin.jvm.internal.Ref.BooleanRef,
    private val apiKeyInput: android.widget.EditText,
    private val baseUrlInput: android.widget.EditText,
    private val activity: android.app.Activity,
    private val saveButton: android.widget.TextView,
    private val modeRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val modelRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
    private val onDone: (() -> Unit)?,
    private val ideMode: Boolean,
    private val statusView: android.widget.TextView,
    private val hintView: android.widget.TextView,
    private val panel: android.widget.LinearLayout,
    private val views: LinkedHashMap<String, android.view.View>,
    private val errorView: android.widget.TextView,
) : View.OnClickListener {
    /**
     * Save behaviour (mode 2): the parameter order starts with busy, saveBusy, apiKeyInput,
     * baseUrlInput.
     */
    internal constructor(
        busy: kotlin.jvm.internal.Ref.BooleanRef,
        saveBusy: kotlin.jvm.internal.Ref.BooleanRef,
        apiKeyInput: android.widget.EditText,
        baseUrlInput: android.widget.EditText,
        activity: android.app.Activity,
        saveButton: android.widget.TextView,
        modeRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        modelRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        onDone: (() -> Unit)?,
        ideMode: Boolean,
        statusView: android.widget.TextView,
        hintView: android.widget.TextView,
        panel: android.widget.LinearLayout,
        views: LinkedHashMap<String, android.view.View>,
        errorView: android.widget.TextView,
    ) : this(
        mode = 2,
        busy = busy,
        saveBusy = saveBusy,
        apiKeyInput = apiKeyInput,
        baseUrlInput = baseUrlInput,
        activity = activity,
        saveButton = saveButton,
        modeRef = modeRef,
        modelRef = modelRef,
        onDone = onDone,
        ideMode = ideMode,
        statusView = statusView,
        hintView = hintView,
        panel = panel,
        views = views,
        errorView = errorView,
    )

    /**
     * Switch-to-api behaviour (mode 1): after busy come modeRef, activity and onDone, then
     * apiKeyInput directly followed by baseUrlInput.
     */
    internal constructor(
        busy: kotlin.jvm.internal.Ref.BooleanRef,
        modeRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        activity: android.app.Activity,
        onDone: (() -> Unit)?,
        apiKeyInput: android.widget.EditText,
        baseUrlInput: android.widget.EditText,
        modelRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        ideMode: Boolean,
        saveButton: android.widget.TextView,
        statusView: android.widget.TextView,
        panel: android.widget.LinearLayout,
        views: LinkedHashMap<String, android.view.View>,
        hintView: android.widget.TextView,
        saveBusy: kotlin.jvm.internal.Ref.BooleanRef,
        errorView: android.widget.TextView,
    ) : this(
        mode = 1,
        busy = busy,
        saveBusy = saveBusy,
        apiKeyInput = apiKeyInput,
        baseUrlInput = baseUrlInput,
        activity = activity,
        saveButton = saveButton,
        modeRef = modeRef,
        modelRef = modelRef,
        onDone = onDone,
        ideMode = ideMode,
        statusView = statusView,
        hintView = hintView,
        panel = panel,
        views = views,
        errorView = errorView,
    )

    /**
     * Switch-to-agent behaviour (mode 0): the same start as mode 1, but modelRef follows
     * apiKeyInput and baseUrlInput comes near the end, after hintView.
     */
    internal constructor(
        busy: kotlin.jvm.internal.Ref.BooleanRef,
        modeRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        activity: android.app.Activity,
        onDone: (() -> Unit)?,
        apiKeyInput: android.widget.EditText,
        modelRef: kotlin.jvm.internal.Ref.ObjectRef<String>,
        ideMode: Boolean,
        saveButton: android.widget.TextView,
        statusView: android.widget.TextView,
        panel: android.widget.LinearLayout,
        views: LinkedHashMap<String, android.view.View>,
        hintView: android.widget.TextView,
        baseUrlInput: android.widget.EditText,
        saveBusy: kotlin.jvm.internal.Ref.BooleanRef,
        errorView: android.widget.TextView,
    ) : this(
        mode = 0,
        busy = busy,
        saveBusy = saveBusy,
        apiKeyInput = apiKeyInput,
        baseUrlInput = baseUrlInput,
        activity = activity,
        saveButton = saveButton,
        modeRef = modeRef,
        modelRef = modelRef,
        onDone = onDone,
        ideMode = ideMode,
        statusView = statusView,
        hintView = hintView,
        panel = panel,
        views = views,
        errorView = errorView,
    )

    /**
     * Modes 0 and 1 set busy before anything else, and nothing in this class clears it. While it
     * stays true, a mode 2 listener sharing the same Ref returns at its first check.
     */
    override fun onClick(v: android.view.View?) {
        when (mode) {
            0 -> {
                busy.element = true
                try {
                    // Haptic feedback is best effort: any Throwable it raises is swallowed so the
                    // click still runs.
                    v?.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {}
                // Only a real change is acted on. Tapping while modeRef already holds "agent"
                // persists, restyles and saves nothing.
                if (modeRef.element != "agent") {
                    modeRef.element = "agent"
                    PairingStore.setBrainSource(activity, "agent")
                    PairingStore.touchBrainConfigModified(activity)
                    // modeRef is updated before this call, so the styling sees the new source.
                    PairingDialogs.applyApiFormStyle(
                        modeRef,
                        ideMode,
                        saveButton,
                        statusView,
                        panel,
                        views,
                        modelRef,
                        activity,
                        hintView,
                        baseUrlInput,
                        apiKeyInput,
                    )
                    // onDone runs before the background save starts, and it is also handed to the
                    // save call.
                    onDone?.invoke()
                    // A null or whitespace-only key field becomes an empty string, never null.
                    val key = apiKeyInput.text?.toString()?.trim().orEmpty()
                    val model = modelRef.element
                    // In the mode switches the stored views fill other slots of the save call.
                    PairingDialogs.runSaveInBackground(
                        activity = activity,
                        saveBusyRef = saveBusy,
                        saveButton = errorView,
                        onDone = onDone,
                        modeRef = modeRef,
                        ideMode = ideMode,
                        statusView = saveButton,
                        hintView = statusView,
                        panel = panel,
                        views = views,
                        modelRef = modelRef,
                        errorView = hintView,
                        apiKeyInput = baseUrlInput,
                        baseUrlInput = apiKeyInput,
                        brainSource = "agent",
                        model = model,
                        rawKey = key,
                        rawBaseUrl = null,
                        successToast = Localizer.appContext.let {
                            // Without an app context, the English text is used directly. Otherwise
                            // Localizer picks between the Vietnamese and English strings.
                            if (it == null) {
                                "Switched to Direct at Agent"
                            } else {
                                Localizer.localized(it, "Đã chuyển về xử lý trực tiếp tại Agent", "Switched to Direct at Agent")
                            }
                        },
                    )
                }
            }

            1 -> {
                busy.element = true
                try {
                    v?.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {}
                // The same change-only rule as mode 0, applied to "api".
                if (modeRef.element != "api") {
                    modeRef.element = "api"
                    PairingStore.setBrainSource(activity, "api")
                    PairingStore.touchBrainConfigModified(activity)
                    PairingDialogs.applyApiFormStyle(
                        modeRef,
                        ideMode,
                        saveButton,
                        statusView,
                        panel,
                        views,
                        modelRef,
                        activity,
                        hintView,
                        baseUrlInput,
                        apiKeyInput,
                    )
                    onDone?.invoke()
                    val rawKey = apiKeyInput.text?.toString()?.trim().orEmpty()
                    val rawBase = baseUrlInput.text?.toString()?.trim().orEmpty().ifEmpty {
                        PairingStore.getDaniApiKey(activity)
                    }
                    val hasStoredKey = PairingStore.hasDaniApiKey(activity)
                    // With no stored key and nothing in rawBase, focus moves to the base URL field
                    // and the save is skipped. The source, timestamp and form style have already
                    // been updated above.
                    if (!hasStoredKey && rawBase.isEmpty()) {
                        baseUrlInput.requestFocus()
                    } else {
                        val model = modelRef.element
                        PairingDialogs.runSaveInBackground(
                            activity = activity,
                            saveBusyRef = saveBusy,
                            saveButton = errorView,
                            onDone = onDone,
                            modeRef = modeRef,
                            ideMode = ideMode,
                            statusView = saveButton,
                            hintView = statusView,
                            panel = panel,
                            views = views,
                            modelRef = modelRef,
                            errorView = hintView,
                            apiKeyInput = baseUrlInput,
                            baseUrlInput = apiKeyInput,
                            brainSource = "api",
                            model = model,
                            rawKey = rawKey,
                            rawBaseUrl = if (rawBase.isEmpty()) null else rawBase,
                            successToast = Localizer.appContext.let {
                                if (it == null) {
                                    "Switched to Custom API mode"
                                } else {
                                    Localizer.localized(it, "Đã chuyển sang chế độ API riêng", "Switched to Custom API mode")
                                }
                            },
                        )
                    }
                }
            }

            else -> {
                // The save ignores taps while busy is set, whether an earlier save or a mode
                // switch sharing the Ref set it.
                if (busy.element) {
                    return
                }
                saveBusy.element = true
                try {
                    v?.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
                } catch (_: Throwable) {}
                val key = apiKeyInput.text?.toString()?.trim().orEmpty()
                val baseUrl = baseUrlInput.text?.toString()?.trim().orEmpty()
                // A blank typed key is accepted only when a key is already stored. Otherwise a
                // short toast asks for one and focus goes to the key field.
                if (key.isEmpty() && !PairingStore.hasDaniApiKey(activity)) {
                    Toast.makeText(
                        activity,
                        Localizer.appContext.let {
                            if (it != null) {
                                Localizer.localized(it, "Vui lòng nhập API Key", "Please enter an API Key")
                            } else {
                                "Please enter an API Key"
                            }
                        },
                        Toast.LENGTH_SHORT,
                    ).show()
                    apiKeyInput.requestFocus()
                    return
                }
                busy.element = true
                // The button is disabled, dimmed to 0.65 alpha and relabelled before any work
                // starts, so it shows the save as in progress.
                saveButton.isEnabled = false
                saveButton.alpha = 0.65f
                saveButton.text = Localizer.appContext.let {
                    if (it != null) Localizer.localized(it, "Đang lưu...", "Saving...") else "Saving..."
                }
                // The save always stores "api" as the brain source, whatever modeRef held before.
                modeRef.element = "api"
                PairingStore.setBrainSource(activity, "api")
                PairingStore.setDaniApiProvider(activity, modelRef.element)
                PairingStore.setDaniApiModel(activity, baseUrl)
                // The stored key is overwritten only when one was typed, and in that case
                // dani_api_key_set_remote is also set to true. An empty field leaves the stored
                // key and the flag as they were. The inner apply() is the editor's own call, not
                // the Kotlin scope function around it.
                if (key.isNotEmpty()) {
                    val trimmedKey = key.trim()
                    PairingStore.getPrefs(activity).edit().apply {
                        putString("dani_api_key", trimmedKey)
                        if (trimmedKey.isNotEmpty()) {
                            putBoolean("dani_api_key_set_remote", true)
                        }
                        apply()
                    }
                }
                // The config-modified timestamp is touched after the key write, as in the two
                // switches.
                PairingStore.touchBrainConfigModified(activity)
                PairingDialogs.applyApiFormStyle(
                    modeRef,
                    ideMode,
                    statusView,
                    hintView,
                    panel,
                    views,
                    modelRef,
                    activity,
                    errorView,
                    apiKeyInput,
                    baseUrlInput,
                )
                onDone?.invoke()
                val model = modelRef.element
                // rawKey falls back to the stored key, and to null if that is empty too. A blank
                // field with stored key "k1" gives "k1"; a blank field with an empty stored key
                // gives null.
                val rawKey = key.ifEmpty {
                    PairingStore.getDaniApiKey(activity).ifEmpty { null }
                }
                val successToast = Localizer.appContext.let {
                    if (it == null) {
                        "Saved & synced AI brain config to server"
                    } else {
                        Localizer.localized(it, "Đã lưu và đồng bộ cấu hình AI lên máy chủ", "Saved & synced AI brain config to server")
                    }
                }
                // Here busy, not saveBusy, goes in as the save's busy flag. It is the same Ref
                // that the guard at the top of this branch tests.
                PairingDialogs.runSaveInBackground(
                    activity = activity,
                    saveBusyRef = busy,
                    saveButton = saveButton,
                    onDone = onDone,
                    modeRef = modeRef,
                    ideMode = ideMode,
                    statusView = statusView,
                    hintView = hintView,
                    panel = panel,
                    views = views,
                    modelRef = modelRef,
                    errorView = errorView,
                    apiKeyInput = apiKeyInput,
                    baseUrlInput = baseUrlInput,
                    brainSource = "api",
                    model = model,
                    rawKey = baseUrl,
                    rawBaseUrl = rawKey,
                    successToast = successToast,
                )
            }
        }
    }
}
