/*
 * Runs the assistant session shown over other apps. On each show it first makes its window
 * touch-through and tries three ways to open AssistActivity. If any of them works, it hides itself
 * 320 ms later, or as soon as a screenshot arrives. Only when every launch fails does it become
 * its own overlay: an edge-to-edge window with a dimmed background, a ComposerBarView fed by
 * VoiceStateStore, and an attach row that appears once a screenshot is delivered. Hiding,
 * dismissal and destruction remove the listeners and decide whether the assistant session is
 * cancelled or kept alive.
 */
package app.ui2

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.voice.VoiceInteractionSession
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ViewHelpers
import kotlin.math.roundToInt
import com.cysarel.AssistActivity
import com.cysarel.DaniAssistSessionService

/**
 * The flags listening, hiding and awaitingAssistStart together choose which path onHide,
 * onHandleScreenshot and dismissWithAnimation take.
 */
class VoiceOverlaySession(service: DaniAssistSessionService) : VoiceInteractionSession(service) {

    /**
     * Root frame built in onCreateContentView; a tap on its empty area dismisses the overlay.
     */
    var rootLayout: FrameLayout? = null
    var promptView: ComposerBarView? = null
    var attachRow: LinearLayout? = null
    var attachLabel: TextView? = null
    /**
     * The running background fade; it is cancelled before any new fade starts and on every show,
     * hide and destroy.
     */
    private var animator: ValueAnimator? = null
    /**
     * Current alpha byte of the dim background. A new fade starts from this value, so an
     * interrupted fade continues without a jump.
     */
    private var fadeProgress = 0
    /**
     * Guards the listener registration and the beginBusy call so each happens once per show and is
     * paired with endBusy in detachVoiceListener.
     */
    private var listening = false
    /**
     * Set by dismissWithAnimation so repeated dismissals are ignored; onShow and onHide reset it
     * to false.
     */
    var hiding = false
    var startedListening = false
    var showTimeMillis = 0L
    /**
     * Set only from onHandleScreenshot; attachScreenshot does nothing while this is null.
     */
    @Volatile var screenshot: Bitmap? = null
    var screenshotReady = false
    var screenshotPending = false
    /**
     * True from a successful activity launch in onShow until the next hide or destroy. While it is
     * true, onHide skips the session decision and a screenshot triggers an immediate hide.
     */
    private var awaitingAssistStart = false
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Window background whose alpha byte is animated to dim the screen; it starts fully
     * transparent.
     */
    private val backgroundDrawable = ColorDrawable(Color.argb(0, 9, 7, 8))

    /**
     * Posted 320 ms after a successful activity launch.
     */
    private val hideRunnable = Runnable { hide() }
    /**
     * Cleared on every show, hide, dismissal and attach so a pending one cannot hide a later
     * session.
     */
    val hideRunnableDelayed = Runnable { hide() }

    /** The navigation bar height the bar and the attach row were last lifted by. */
    var bottomInset = 0

    /** Hides the overlay a moment after the conversation it opened for goes back to idle. */
    private val idleHideListener = SnapshotDispatcher(this, 1)

    /**
     * Posts each state to the main looper before applying it, so the bar is only touched on the UI
     * thread.
     */
    private val voiceStateListener = StateListener { state ->
        mainHandler.post { promptView?.applySnapshot(state) }
    }

    companion object {
        /**
         * Clears fitsSystemWindows and any padding on stop, then on each ancestor of start up to
         * and including stop. If stop is not an ancestor, the walk goes to the top of the tree; if
         * start is null, only stop is cleared.
         */
        fun clearInsetsUpTree(start: View?, stop: View?) {
            if (stop != null) {
                stop.setFitsSystemWindows(false)
                val p = stop
                if (p.paddingTop != 0 || p.paddingBottom != 0 || p.paddingLeft != 0 || p.paddingRight != 0) {
                    p.setPadding(0, 0, 0, 0)
                }
            }

            // The walk begins at start's parent, so start itself keeps its own padding.
            var cur: View? = start?.parent as? View
            while (cur != null) {
                cur.setFitsSystemWindows(false)
                if (cur.paddingTop != 0 || cur.paddingBottom != 0 || cur.paddingLeft != 0 || cur.paddingRight != 0) {
                    cur.setPadding(0, 0, 0, 0)
                }
                // Stopping here leaves views above stop untouched.
                if (cur === stop) break
                cur = cur.parent as? View
            }
        }
    }

    /**
     * Builds the rounded background for the attach row. The attach state gets a stronger tint and
     * a thicker, brighter stroke than the idle state.
     */
    fun createBackground(isAttachState: Boolean): GradientDrawable {
        val ctx = context
        // A stored "dark" or "light" mode wins; any other value falls back to the system
        // night-mode flag.
        val isDark = PairingStore.getAppThemeMode(ctx).let { mode ->
            if (mode == "dark") true
            else if (mode == "light") false
            else (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        return ViewHelpers.shapeDrawable(GradientDrawable.RECTANGLE).apply {
            // Corner radius 20 dp, for example 53 px at density 2.625.
            cornerRadius = dpToPx(20f).toFloat()
            if (isAttachState) {
                setColor(if (isDark) Color.parseColor("#E80F1726") else Color.parseColor("#F5F0F9FF"))
                setStroke(dpToPx(1.2f), if (isDark) Color.parseColor("#CC38BDF8") else Color.parseColor("#CC0284C7"))
            } else {
                setColor(if (isDark) Color.parseColor("#EB111622") else Color.parseColor("#F5FFFFFF"))
                setStroke(dpToPx(1f), if (isDark) Color.parseColor("#6638BDF8") else Color.parseColor("#FFCBD5E1"))
            }
        }
    }

    /**
     * Makes the session window full-screen and edge-to-edge, able to show over the lock screen and
     * to draw behind the system bars and the cutout. All steps run inside runCatching, so a
     * failing call leaves the remaining steps undone without throwing.
     */
    fun setupWindow() {
        // Without a window, nothing is configured.
        val w = runCatching { window?.window }.getOrNull() ?: return
        runCatching {
                w.addFlags(
                        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS or
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    w.setDecorFitsSystemWindows(false)
                }
                w.decorView.systemUiVisibility =
                        (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    w.attributes =
                            w.attributes.apply {
                                // Android R and later use the ALWAYS cutout mode; P and Q use
                                // SHORT_EDGES.
                                layoutInDisplayCutoutMode =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            WindowManager.LayoutParams
                                                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                                        } else {
                                            WindowManager.LayoutParams
                                                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                                        }
                            }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Turns off the system scrims so the transparent bar colours below stay
                    // transparent.
                    w.setNavigationBarContrastEnforced(false)
                    w.setStatusBarContrastEnforced(false)
                }
                ThemeColors.applySystemBars(w, ThemeColors.isDarkMode(context), Color.TRANSPARENT, Color.TRANSPARENT)
                w.setBackgroundDrawable(backgroundDrawable)
                w.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
                val decor = w.decorView
                // Strips fitsSystemWindows and padding from the root's ancestors up to the decor,
                // so no ancestor pads the content for the system bars.
                clearInsetsUpTree(rootLayout, decor)
                // Replaces the decor's own inset handling, so the decor applies no padding itself.
                // Returning the insets unconsumed lets them still reach the root's InsetsListener.
                decor.setOnApplyWindowInsetsListener { _, insets -> insets }
                decor.requestApplyInsets()
            }
    }

    // true lets touches pass through the window and hides its content
    fun setOverlayVisible(visible: Boolean) {
        val w = runCatching { window?.window }.getOrNull() ?: return
        runCatching {
                if (visible) {
                    w.addFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
                    backgroundDrawable.color = Color.TRANSPARENT
                    rootLayout?.visibility = View.INVISIBLE
                    rootLayout?.isClickable = false
                    promptView?.visibility = View.INVISIBLE
                    attachRow?.visibility = View.GONE
                } else {
                    // The false branch only restores touch, focus and root visibility. The bar,
                    // the attach row and the background colour are left for the caller to set.
                    w.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    )
                    rootLayout?.visibility = View.VISIBLE
                    rootLayout?.isClickable = true
                }
            }
    }

    /**
     * Reset to false on every full show; when it is true, onHide leaves the assistant session as
     * it is.
     */
    var suppressStop = false

    /**
     * Starts AssistActivity in a new task without animation; a failure to start is swallowed, and
     * the session hides in either case.
     */
    fun launchAssistActivity() {
        runCatching {
                val intent =
                        Intent(context, AssistActivity::class.java).apply {
                            flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                            Intent.FLAG_ACTIVITY_NO_ANIMATION
                        }
                context.startActivity(intent)
            }
        hide()
    }

    /**
     * Rounds to the nearest pixel, so 8.5 dp at density 2.0 gives 17 px.
     */
    fun dpToPx(dp: Float): Int {
        return (dp * context.resources.displayMetrics.density).roundToInt()
    }

    /**
     * Builds the root frame with two bottom-anchored children: the attach row and the composer
     * bar.
     */
    override fun onCreateContentView(): View {
        LivePatchManager.loadCachedPatch(context)
        val root = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            fitsSystemWindows = false
            clipChildren = false
            clipToPadding = false
            isClickable = true
            // Only taps that no child consumes reach this listener, so tapping outside the bar
            // dismisses.
            setOnClickListener { dismissWithAnimation() }
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    // Because the stop view is the direct parent, only that parent loses its
                    // fitsSystemWindows flag and padding.
                    runCatching { (v.parent as? View)?.let { clearInsetsUpTree(v, it) } }
                }
                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        rootLayout = root

        val attachLayout = LinearLayout(context).apply {
            // Hidden until a screenshot arrives in onHandleScreenshot.
            visibility = View.GONE
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(dpToPx(14f), dpToPx(8.5f), dpToPx(16f), dpToPx(8.5f))
            background = createBackground(false)
            setOnClickListener { attachScreenshot() }
            AnimUtils.attachPressScale(this, 0.94f)
        }

        val isDark = PairingStore.getAppThemeMode(context).let {
            if (it == "dark") true
            else if (it == "light") false
            else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        val textColor = if (isDark) 0xFFF8FAFC.toInt() else 0xFF0F172A.toInt()

        val cameraIconView = android.widget.ImageView(context).apply {
            scaleType = android.widget.ImageView.ScaleType.CENTER
        }.also {
            val density = it.context.resources.displayMetrics.density
            val sizePx = (16f * density).roundToInt()
            it.setImageDrawable(IconDrawable(
                IconType.CAMERA,
                if (isDark) 0xFFFB9E58.toInt() else 0xFFEA580C.toInt(),
                if (sizePx < 1) 1 else sizePx,
                (1.8f * density).coerceAtLeast(1f)
            ))
        }
        val textView = android.widget.TextView(context).apply {
            val localizerContext = Localizer.appContext
            // When Localizer has no context yet, the English label is used.
            text = if (localizerContext != null) {
                Localizer.translate(
                    localizerContext,
                    "Đính kèm màn hình hiện tại",
                    "Attach current screen"
                )
            } else {
                "Attach current screen"
            }
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(textColor)
            setSingleLine(true)
        }

        attachLayout.addView(
            cameraIconView,
            LinearLayout.LayoutParams(dpToPx(18f), dpToPx(18f)).apply { marginEnd = dpToPx(8f) }
        )
        attachLayout.addView(
            textView,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        attachRow = attachLayout
        attachLabel = textView

        root.addView(
            attachLayout,
            FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            )
                    .apply { bottomMargin = dpToPx(110f) }
        )

        promptView =
            ComposerBarView(context).apply {
                setFloatingOverlayMode(true)
                // The plus button hides the session at once, with no fade.
                setOnPlusClick { hide() }
                setOnSwipeDownDismiss { dismissWithAnimation() }
                setOnPromptClick { service ->
                    val motionEvent = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                    service.onTouchEvent(motionEvent)
                    motionEvent.recycle()
                    // Prompt clicks use mode 0 and mic clicks use mode 1 of the same action.
                    VoiceLaunchAction(this@VoiceOverlaySession, service, 0).invoke()
                }
                setOnMicClick { service ->
                    val motionEvent = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
                    service.onTouchEvent(motionEvent)
                    motionEvent.recycle()
                    VoiceLaunchAction(this@VoiceOverlaySession, service, 1).invoke()
                }
            }
        val lp =
                FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM
                        )
                        .apply { bottomMargin = dpToPx(4f) }
        root.addView(promptView, lp)
        // Lifts the bar and the attach row above the navigation bar.
        root.setOnApplyWindowInsetsListener(InsetsListener(this, 1))
        return root
    }

    /**
     * Each show first hands off to AssistActivity; the overlay setup below it runs only when every
     * launch attempt throws.
     */
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        // Clears any leftover delayed hides and animations from a previous show so they cannot act
        // on this one.
        mainHandler.removeCallbacks(hideRunnableDelayed)
        mainHandler.removeCallbacks(hideRunnable)
        animator?.cancel()
        promptView?.cancelAnimations()
        // Drops the cached frame so a screenshot from an earlier show is not mistaken for this
        // one.
        FrameCache.bitmap = null
        FrameCache.timestampMillis = 0L
        // Missing args or a missing key read as false.
        val passiveWakeOverlay = args != null && args.getBoolean("passive_wake_overlay", false)
        val lockscreenChatWake = args != null && args.getBoolean("lockscreen_chat_wake", false)

        // Makes the window touch-through and hidden while the activity starts, so the session
        // never blocks the screen during the hand-off.
        setOverlayVisible(true)

        val intent = Intent(context, AssistActivity::class.java).apply {
            putExtra("from_voice_session", true)
            putExtra("passive_wake_overlay", passiveWakeOverlay)
            putExtra("lockscreen_chat_wake", lockscreenChatWake)
        }
        // The first try passes zero-animation options, the second drops the options, and the third
        // uses a plain startActivity with NEW_TASK and NO_ANIMATION; launched is true if any of
        // them returns without throwing.
        val launched = runCatching {
            val options = android.app.ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
            startAssistantActivity(intent, options)
        }.recoverCatching {
            startAssistantActivity(intent)
        }.recoverCatching {
            val fallbackIntent = Intent(context, AssistActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                putExtra("from_voice_session", true)
                putExtra("passive_wake_overlay", passiveWakeOverlay)
                putExtra("lockscreen_chat_wake", lockscreenChatWake)
            }
            context.startActivity(fallbackIntent)
        }.isSuccess

        // After a successful launch the session only waits to hide itself. The overlay, listeners
        // and fade are never set up.
        if (launched) {
            awaitingAssistStart = true
            mainHandler.postDelayed(hideRunnable, 320L)
            return
        }

        awaitingAssistStart = false
        // The failure path makes the window touchable and visible again.
        setOverlayVisible(false)

        setupWindow()
        promptView?.let { view ->
            view.visibility = View.VISIBLE
            view.alpha = 1f
            view.translationY = 0f
            view.scaleX = 1f
            view.scaleY = 1f
        }
        hiding = false
        startedListening = false
        suppressStop = false
        showTimeMillis = SystemClock.uptimeMillis()

        val appThemeMode = PairingStore.getAppThemeMode(context)
        val isDark = if (appThemeMode == "dark") true else if (appThemeMode == "light") false else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Resets the screenshot state so the attach row stays hidden until a new frame arrives.
        screenshot = null
        screenshotReady = false
        screenshotPending = false
        attachRow?.let { row ->
            row.animate().cancel()
            row.visibility = View.GONE
            row.background = createBackground(false)
        }
        attachLabel?.let {
            val localizerContext = Localizer.appContext
            it.text = if (localizerContext != null) {
                Localizer.translate(localizerContext, "Đính kèm màn hình hiện tại", "Attach current screen")
            } else {
                "Attach current screen"
            }
            it.setTextColor(if (isDark) 0xFFF8FAFC.toInt() else 0xFF0F172A.toInt())
        }
        // Any running assistant session is cancelled before it is re-prepared, or before the
        // hand-off when the permission is missing.
        AssistantSession.cancelSession()
        // Without RECORD_AUDIO, the activity is opened and the session hides.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                        PackageManager.PERMISSION_GRANTED) {
            launchAssistActivity()
            return
        } else {
            AssistantSession.prepareSession(context)
            // The guard keeps repeated shows from registering the listeners or calling beginBusy
            // twice.
            if (!listening) {
                listening = true
                VoiceStateStore.beginBusy()
                VoiceStateStore.addListener(voiceStateListener)
                VoiceStateStore.addListener(idleHideListener)
            }
            AssistantSession.attachContext(context)

            val appThemeMode = PairingStore.getAppThemeMode(context)
            val isDarkFade = if (appThemeMode == "dark") true else if (appThemeMode == "light") false else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            // These are RGB values only. The alpha byte is combined separately, with a target of
            // 0x6C (108) in dark mode and 0x44 (68) in light mode.
            val targetColor = if (isDarkFade) 0x07080D else 0x0F172A
            val sheetColor = if (isDarkFade) 0x6C else 0x44

            // Clamping to the target means a fade left at 200 in dark mode restarts at 108 and has
            // nothing left to animate.
            val fromAlpha = fadeProgress.coerceIn(0, sheetColor)
            // For example, alpha 0x6C with 0x07080D gives 0x6C07080D.
            backgroundDrawable.color = (fromAlpha shl 24) or (targetColor and 0xFFFFFF)
            ValueAnimator.ofInt(fromAlpha, sheetColor).apply {
                duration = 220L
                interpolator = AnimUtils.easeOutExpo
                addUpdateListener {
                    fadeProgress = it.animatedValue as Int
                    backgroundDrawable.color = (fadeProgress shl 24) or (targetColor and 0xFFFFFF)
                }
                start()
                animator = this
            }
            val state = VoiceStateStore.state
            // The service counts as ready when it is awake, speaking, listening or thinking.
            // Ready, passive-wake and lock-screen shows promote the service; any other show wakes
            // it.
            val serviceReady = state.isAwake || state.isSpeaking || state.state == "listening" || state.state == "thinking"
            if (passiveWakeOverlay || lockscreenChatWake || serviceReady) {
                startedListening = true
                VoiceActions.promoteService()
            } else {
                VoiceActions.wakeService(context)
            }

            promptView?.let { view ->
                view.visibility = View.VISIBLE
                view.applySnapshot(VoiceStateStore.state)
                view.animateVisibility(true)
            }
            // Runs the window setup once more after the work already queued on the main looper.
            mainHandler.post { setupWindow() }
        }
    }

    /**
     * Hiding stops all animations, restores the bar's transforms and clears the dim and the
     * screenshot before choosing what happens to the session.
     */
    override fun onHide() {
        mainHandler.removeCallbacks(hideRunnableDelayed)
        mainHandler.removeCallbacks(hideRunnable)
        animator?.cancel()
        promptView?.cancelAnimations()
        promptView?.apply {
            alpha = 1f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
        }
        hiding = false
        fadeProgress = 0

        val appThemeMode = PairingStore.getAppThemeMode(context)
        val isDark = if (appThemeMode == "dark") true else if (appThemeMode == "light") false else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val bgColor = if (isDark) 0x07080D else 0x0F172A
        // Masking to RGB leaves the alpha at zero, so the background becomes fully transparent.
        backgroundDrawable.color = bgColor and 0xFFFFFF
        screenshot = null
        screenshotReady = false
        screenshotPending = false
        // A hide that follows a successful launch only removes the listeners and leaves ownership
        // and the session untouched.
        if (awaitingAssistStart) {
            awaitingAssistStart = false
            detachVoiceListener()
            super.onHide()
            return
        }
        // Ownership is released only if this session's context holds it.
        if (AssistantSession.ownerContext === context) AssistantSession.ownerContext = null
        // A missing or failing PowerManager is treated as an interactive screen.
        val isInteractiveScreen = try {
            (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive ?: true
        } catch (_: Throwable) {
            true
        }
        // With the screen off, or with suppressStop set, the session is neither cancelled nor
        // marked as temporarily active.
        if (!suppressStop && isInteractiveScreen) {
            val state = VoiceStateStore.state
            // Unlike dismissWithAnimation, speaking does not count here: a listening, silent state
            // is kept alive, while a speaking or thinking state is cancelled.
            val shouldKeepAlive = (state.isAwake || state.state == "listening") && state.state != "thinking" && !state.isSpeaking
            if (!shouldKeepAlive) {
                AssistantSession.cancelSession()
            } else {
                AssistantSession.setTempSessionActive(context, true)
            }
        }
        detachVoiceListener()
        super.onHide()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(hideRunnableDelayed)
        mainHandler.removeCallbacks(hideRunnable)
        animator?.cancel()
        promptView?.cancelAnimations()
        screenshot = null
        // While a launch is pending, ownership is left in place.
        if (!awaitingAssistStart && AssistantSession.ownerContext === context) {
            AssistantSession.ownerContext = null
        }
        awaitingAssistStart = false
        detachVoiceListener()
        super.onDestroy()
    }

    /**
     * Every step, including the pending-launch check, runs only for a bitmap with a positive width
     * and height; for any other bitmap nothing runs beyond the superclass call.
     */
    override fun onHandleScreenshot(bitmap: Bitmap?) {
        super.onHandleScreenshot(bitmap)
        if (bitmap != null && bitmap.width > 0 && bitmap.height > 0) {
            // The frame is stored in FrameCache with its uptime stamp, and listeners are notified
            // on FrameCache's handler rather than the main one.
            FrameCache.bitmap = bitmap
            FrameCache.timestampMillis = SystemClock.uptimeMillis()
            FrameCache.handler.post { FrameCache.notifyFrame(bitmap) }
        // During a hand-off, the frame's arrival triggers an immediate hide instead of waiting for
        // the 320 ms timer.
        if (awaitingAssistStart) {
            mainHandler.removeCallbacks(hideRunnable)
            runCatching { hide() }
            return
        }
        // Once dismissal has begun, the attach row is not shown.
        if (hiding) return
        screenshot = bitmap
        val appThemeMode = PairingStore.getAppThemeMode(context)
        val isDark = if (appThemeMode == "dark") true else if (appThemeMode == "light") false else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Row changes are posted so they run on the main thread, and any running row animation is
        // cancelled before the row is reset to full view.
        mainHandler.post {
            attachRow?.let { row ->
                row.animate().cancel()
                row.visibility = View.VISIBLE
                row.alpha = 1f
                row.translationY = 0f
                row.background = createBackground(true)
            }
            attachLabel?.setTextColor(if (isDark) 0xFFF8FAFC.toInt() else 0xFF0F172A.toInt())
        }
        }
    }
    private fun attachScreenshot() {
        // Does nothing until a screenshot has arrived. The intent carries no image. The frame
        // stays in FrameCache.bitmap.
        screenshot ?: return
        // Stops a pending delayed hide from cutting the launch short.
        mainHandler.removeCallbacks(hideRunnableDelayed)
        try {
            // CLEAR_TOP with SINGLE_TOP reuses an AssistActivity already on top. The fallback
            // drops both flags, and if it also throws, nothing opens but the overlay still
            // dismisses.
            Intent(context, AssistActivity::class.java).run {
                flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("from_voice_session", true)
                startAssistantActivity(this)
            }
        } catch (_: Throwable) {
            try {
                startAssistantActivity(
                        Intent(context, AssistActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra("from_voice_session", true)
                        }
                )
            } catch (_: Throwable) {}
        }
        dismissWithAnimation()
    }

    /**
     * Idempotent through hiding. It may keep the session alive, fades the dim to zero over 210 ms,
     * slides a visible attach row 10 dp down while fading it over 150 ms, and hides once the bar's
     * exit animation ends.
     */
    fun dismissWithAnimation() {
        if (hiding) return
        hiding = true
        mainHandler.removeCallbacks(hideRunnableDelayed)

        val st = VoiceStateStore.state
        // Speaking counts as keep-alive here unless the state is thinking; for example, a
        // speaking, awake state is marked as temporarily active.
        val shouldKeepAlive = (st.isAwake || st.state == "listening" || st.isSpeaking) && st.state != "thinking"
        if (shouldKeepAlive) {
            AssistantSession.setTempSessionActive(context, true)
        }

        // A hidden row is left as is.
        attachRow?.takeIf { it.visibility == View.VISIBLE }?.animate()?.apply {
            alpha(0f)
            translationY(dpToPx(10f).toFloat())
            duration = 150L
            start()
        }
        animator?.cancel()
        val appThemeMode = PairingStore.getAppThemeMode(context)
        val isDark = if (appThemeMode == "dark") true else if (appThemeMode == "light") false else (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val targetColor = if (isDark) 0x07080D else 0x0F172A

        ValueAnimator.ofInt(fadeProgress, 0).apply {
            duration = 210L
            interpolator = AnimUtils.easeIn
            addUpdateListener {
                fadeProgress = it.animatedValue as Int
                backgroundDrawable.color = (fadeProgress shl 24) or (targetColor and 0xFFFFFF)
            }
            start()
            animator = this
        }

        // Without a bar, the session hides immediately.
        promptView?.animateOut { hide() } ?: hide()
    }

    /**
     * Undoes the registration from onShow and the beginBusy call; once listening is false, further
     * calls do nothing.
     */
    fun detachVoiceListener() {
        if (listening) {
            listening = false
            VoiceStateStore.removeListener(voiceStateListener)
            VoiceStateStore.removeListener(idleHideListener)
            VoiceStateStore.endBusy()
        }
    }
}
