/*
 * Keeps the voice assistant running as a foreground service. Its notification title follows the
 * shared voice state, and its foreground type gains the microphone only when permission is granted
 * and a session or the passive hotword needs it. onCreate creates the channels, starts the
 * foreground notification, registers the screen/battery and network listeners, and subscribes
 * busNotifListener to VoiceStateStore, so every state change re-syncs the foreground type,
 * notification text, conversation wake lock and wake helper. onStartCommand routes intent actions
 * and chooses between sticky background mode and a temporary single-conversation mode that stops
 * itself once idle. The static activeService reference gives other code the running instance.
 */
package com.cysarel

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import app.ui2.AssistantSession
import app.ui2.DaniUiSnapshot
import app.ui2.ForegroundCompat
import app.ui2.Localizer
import app.ui2.MicPromotionRetry
import app.ui2.NetworkSwitchCallback
import app.ui2.NotificationHelper
import app.ui2.PairingStore
import app.ui2.ScreenBatteryReceiver
import app.ui2.StateListener
import app.ui2.StateReducer4
import app.ui2.StateTransform
import app.ui2.VoiceSessionLauncher
import app.ui2.VoiceStateStore
import app.ui2.VoiceWakeHelper

@Suppress("DEPRECATION")
class DaniVoiceService : Service() {

    /**
     * True only when the last successful foreground start included the microphone type; compared
     * with shouldIncludeMicFgsType to decide whether the service must be promoted again.
     */
    @JvmField @Volatile var micFgsPromoted = false

    /**
     * Set to 1 when a delayed mic retry is posted and back to 0 when the retry is cancelled.
     */
    @JvmField var micPromoteRetryCount = 0

    /**
     * Set when the service runs for one conversation without the background preference; it makes
     * onStartCommand return START_NOT_STICKY and lets checkTempSessionAutoStop stop the service
     * once it is idle.
     */
    @Volatile var tempSessionOnly: Boolean = false

override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Assigned in onCreate; isScreenInteractive catches a read before then and reports true.
     */
    lateinit var powerManager: PowerManager
    private lateinit var audioManager: AudioManager
    private lateinit var notifManager: NotificationManager

    /**
     * Seeded from the sticky battery broadcast in registerDynamicReceivers and passed to
     * AssistantSession.updatePowerState.
     */
    @Volatile var isCharging: Boolean = false

    private val screenBatteryReceiver = ScreenBatteryReceiver(this)

    private val defaultNetworkCallback = NetworkSwitchCallback(this)

    // Mic FGS type only with RECORD_AUDIO granted and when the mic is needed.
    fun shouldIncludeMicFgsType(): Boolean {
        val hasMicPermission = checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val needMic = AssistantSession.needsMicrophone || PairingStore.isPassiveHotwordEnabled(this)
        return hasMicPermission && needMic
    }


/**
 * A retry is posted only when the mic type is wanted but the last start did not get it. If the mic
 * is not wanted or is already granted, any pending retry is cancelled and the count reset. A call
 * from a retry posts nothing new, and removing before posting keeps at most one pending runnable.
 */
private fun scheduleMicFgsPromoteRetryIfNeeded(wantMic: Boolean, callerIsRetry: Boolean) {
    if (!wantMic || micFgsPromoted) {
        micPromoteRetryCount = 0
        serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)
        return
    }
    if (callerIsRetry) return
    micPromoteRetryCount = 1
    serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)
    // Example: the typed start throws and the fallback succeeds without the mic, so micFgsPromoted
    // is false while wantMic is true, and the retry runs 120 ms later.
    serviceMainHandler.postDelayed(micPromoteRetryRunnable, 120L)
}

    /**
     * Builds the notification from the current status line and stores that line in lastNotifText,
     * so refreshNotificationIfNeeded does not re-post the same text. It then tries the start paths
     * in order and stops at the first that succeeds. showNotificationFallback matters only when
     * every start throws: the notification is then posted as an ordinary one.
     */
    fun startOrPromoteForeground(showNotificationFallback: Boolean, fromRetry: Boolean = false) {
        val statusText = computeNotifStatusLine()
        val notif = buildForegroundNotification(statusText)
        lastNotifText = statusText

        val includeMic = shouldIncludeMicFgsType()
        // On API 34 and above, a failed typed start falls back to
        // ForegroundCompat.startForegroundMic, recorded as not mic-promoted; if that also throws,
        // control falls through to the plain startForeground below.
        if (Build.VERSION.SDK_INT >= 34) {
            try {
                // Type mask: dataSync | mediaPlayback, plus microphone when allowed
                ForegroundCompat.startForegroundTyped(this, notif,
                    if (includeMic) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                micFgsPromoted = includeMic
                scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry)
                return
            } catch (_: Throwable) {
                // Fallback without mic, then retry
                try { ForegroundCompat.startForegroundMic(this, notif); micFgsPromoted = false; scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry); return } catch (_: Throwable) {}
            }
        } else if (Build.VERSION.SDK_INT >= 30) {
            try {
                ForegroundCompat.startForegroundTyped(this, notif,
                    if (includeMic) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                    else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
                micFgsPromoted = includeMic
                scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry)
                return
            } catch (_: Throwable) {
                scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry)
            }
        }
        // Reached below API 30, or after the typed paths threw; on success micFgsPromoted takes
        // includeMic.
        try {
            startForeground(NOTIF_ID, notif)
            micFgsPromoted = includeMic
            scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry)
        } catch (_: Throwable) {
            scheduleMicFgsPromoteRetryIfNeeded(wantMic = includeMic, callerIsRetry = fromRetry)
            if (showNotificationFallback) {
                try { notifManager.notify(NOTIF_ID, notif) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Restarts the foreground only when the mic need differs from what the last start recorded,
     * and only in background or temporary mode. Example: a session begins needing the mic, so
     * wantMic becomes true while micFgsPromoted is false, and the service is promoted again.
     */
    private fun syncForegroundTypeForState() {
        if (!PairingStore.isVoiceNotifyServiceEnabled(this) && !tempSessionOnly) return
        val wantMic = shouldIncludeMicFgsType()
        if (wantMic != micFgsPromoted) startOrPromoteForeground(showNotificationFallback = false)
    }

    @Volatile var lastDefaultNetHandle: Long = -1
    @Volatile var lastDefaultTransportMask: Int = -1
    /**
     * These flags make register and unregister idempotent; each is set only after a successful
     * registration.
     */
    private var receiverRegistered = false
    private var networkCallbackRegistered = false

    // Handler for the main thread
    @JvmField val serviceMainHandler = Handler(Looper.getMainLooper())

/**
 * Posted with a 120 ms delay by scheduleMicFgsPromoteRetryIfNeeded, and removed there and in
 * onDestroy.
 */
private val micPromoteRetryRunnable = MicPromotionRetry(this@DaniVoiceService)

@Volatile
private var lastNotifText: String = ""

/**
 * The content intent brings MainActivity to the front without stacking a new copy. The Stop action
 * sends ACTION_STOP_SERVICE back to this service, and onStartCommand handles that before any
 * preference check.
 */
private fun buildForegroundNotification(statusText: String): Notification {
    val openIntent = Intent(this, MainActivity::class.java)
    openIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
    val contentIntent = PendingIntent.getActivity(this, 100, openIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val stopIntent = Intent(this, DaniVoiceService::class.java)
    stopIntent.action = ACTION_STOP_SERVICE
    val stopPendingIntent = PendingIntent.getService(this, 102, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // From API 26 the builder comes from the helper; older releases use a plain builder at minimum
    // priority.
    val builder = if (Build.VERSION.SDK_INT >= 26) {
        NotificationHelper.createVoiceBuilder(this)
    } else {
        Notification.Builder(this).setPriority(Notification.PRIORITY_MIN)
    }
    // Localizer.localize chooses between the Vietnamese and English strings; when
    // Localizer.appContext is null, the English text is used directly.
    val stopLabel = Localizer.appContext?.let { Localizer.localize(it, "Tắt chạy ngầm", "Stop service") } ?: "Stop service"
    val stopAction = Notification.Action.Builder(null as Icon?, stopLabel, stopPendingIntent).build()
    // Ongoing and alert-once, so the frequent re-posts from refreshNotificationIfNeeded replace
    // the notification without alerting again.
    builder.setSmallIcon(2131099672)
        .setContentTitle(statusText)
        .setShowWhen(false)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setColor(0xFFFB923C.toInt())
        .addAction(stopAction)
    // On API 31 and above, asks the system to show the foreground notification immediately instead
    // of deferring it.
    if (Build.VERSION.SDK_INT >= 31) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return builder.build()
}

/**
 * Checks run in priority order: speaking beats thinking, and thinking beats listening. A state of
 * "thinking" with isSpeaking true yields Speaking, and isAwake alone yields Listening.
 */
private fun computeNotifStatusLine(): String {
    val s = VoiceStateStore.state
    return when {
        s.isSpeaking -> Localizer.appContext?.let { Localizer.localize(it, "Đang phản hồi", "Speaking") } ?: "Speaking"
        s.state == "thinking" -> Localizer.appContext?.let { Localizer.localize(it, "Đang xử lý", "Thinking") } ?: "Thinking"
        s.isAwake || s.state == "listening" -> Localizer.appContext?.let { Localizer.localize(it, "Đang lắng nghe", "Listening") } ?: "Listening"
        else -> Localizer.appContext?.let { Localizer.localize(it, "Đang hoạt động", "Active") } ?: "Active"
    }
}

/**
 * Does nothing when neither background nor temporary mode is on, or when the text matches the last
 * posted line, so frequent store updates re-post only when the title changes.
 */
fun refreshNotificationIfNeeded() {
    if (!PairingStore.isVoiceNotifyServiceEnabled(this) && !tempSessionOnly) return
    val statusText = computeNotifStatusLine()
    if (statusText == lastNotifText) return
    lastNotifText = statusText
    try {
        notifManager.notify(NOTIF_ID, buildForegroundNotification(statusText))
    } catch (_: Throwable) {
    }
}

    /**
     * Registers for screen on/off, power-save and battery broadcasts, through the helper on API 33
     * and above and with the plain call below that.
     */
    private fun registerDynamicReceivers() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        try {
            val sticky = if (Build.VERSION.SDK_INT >= 33) {
                NotificationHelper.registerReceiverCompat(this, screenBatteryReceiver, filter)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(screenBatteryReceiver, filter)
            }
            // Read sticky pct + plugged
            if (sticky != null) {
                // The sticky intent returned by registration gives current battery values, so
                // batteryPct and isCharging are correct before the first broadcast arrives.
                val level = sticky.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = sticky.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
                val plugged = sticky.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                // Example: level 37 with scale 50 gives 74. A missing level (-1) or a zero scale
                // leaves batteryPct unchanged.
                if (level >= 0 && scale > 0) {
                    batteryPct = (level * 100 / scale).coerceIn(0, 100)
                }
                // Any nonzero EXTRA_PLUGGED value counts as charging.
                isCharging = plugged != 0
            }
            // Set only after registration succeeds, so a registration that threw is tried again on
            // the next call.
            receiverRegistered = true
        } catch (_: Throwable) {}
    }

    private fun unregisterDynamicReceivers() {
        if (!receiverRegistered) return
        // Cleared before unregistering, so an unregister that throws is not attempted again.
        receiverRegistered = false
        try {
            unregisterReceiver(screenBatteryReceiver)
        } catch (_: Throwable) {}
    }

    private fun registerNetworkSwitchCallback() {
        if (networkCallbackRegistered) return
        try {
            // With no ConnectivityManager it returns and leaves the flag false.
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            cm.registerDefaultNetworkCallback(defaultNetworkCallback)
            networkCallbackRegistered = true
        } catch (_: Throwable) {}
    }

    private fun unregisterNetworkSwitchCallback() {
        if (!networkCallbackRegistered) return
        networkCallbackRegistered = false
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            cm.unregisterNetworkCallback(defaultNetworkCallback)
        } catch (_: Throwable) {}
    }

    /**
     * Runs on each VoiceStateStore change once added in onCreate. The foreground type is synced
     * before the notification text, and checkTempSessionAutoStop runs last, after the
     * notification, wake lock and wake helper have handled the snapshot.
     */
    private val busNotifListener = StateListener { snap: DaniUiSnapshot ->
        syncForegroundTypeForState()
        refreshNotificationIfNeeded()
        manageConversationWakeLock()
        VoiceWakeHelper.applySnapshot(this, snap)
        checkTempSessionAutoStop()
    }

    
/**
 * Stays at 100 until the sticky battery broadcast is read.
 */
@Volatile var batteryPct: Int = 100

    /**
     * Created on first need by manageConversationWakeLock and then reused.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /** The same work as the service's own store listener, for a snapshot handed in directly. */
    fun handleBusSnapshot(snap: DaniUiSnapshot) = busNotifListener.onState(snap)

    /**
     * Does nothing outside temporary mode. If the background preference has since been turned on,
     * the service switches to normal mode instead of stopping. Otherwise it stops only once no
     * conversation is active and the store is not busy.
     */
    fun checkTempSessionAutoStop() {
        if (!tempSessionOnly) return
        if (PairingStore.isVoiceNotifyServiceEnabled(this)) {
            tempSessionOnly = false
            return
        }
        if (AssistantSession.isInConversation || VoiceStateStore.isBusy()) return
        stopTempServiceCleanly()
    }

    @Suppress("DEPRECATION")
    fun isScreenInteractive(): Boolean {
        // Reports true if the power manager query throws, so a failure counts as screen on.
        return try { powerManager.isInteractive } catch (_: Throwable) { true }
    }

    /**
     * Holds a partial wake lock only while the screen is off and a conversation is active; any
     * other combination releases it.
     */
    private fun manageConversationWakeLock() {
        val screenOff = !isScreenInteractive()
        val inConversation = AssistantSession.isInConversation
        if (screenOff && inConversation) {
            try {
                var localWl = wakeLock
                if (localWl == null) {
                    localWl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CysaRel:ConvoGuard")
                    // Not reference-counted, so the single release in releaseWakeLockSafe frees it
                    // no matter how many times acquire ran.
                    localWl.setReferenceCounted(false)
                    wakeLock = localWl
                }
                // Acquired with a 45 s timeout and only when not already held, so a held lock is
                // not extended. After it expires, the next snapshot with the screen still off
                // acquires it again.
                if (!localWl.isHeld) localWl.acquire(45_000L)
            } catch (_: Throwable) {}
        } else {
            releaseWakeLockSafe()
        }
    }

    private fun releaseWakeLockSafe() {
        try {
            val localWl = wakeLock
            if (localWl != null && localWl.isHeld) localWl.release()
        } catch (_: Throwable) {}
    }

    /**
     * A wake or Dani's reply came in while the screen is off or locked: the card opens over the
     * lock screen, through the assistant where it is active, else from the lock-wake channel's
     * full-screen notification (cancelled by the card once it shows, else after 8 s).
     */
    fun showLockScreenChat() {
        // A keyguard query that throws counts as unlocked.
        val locked = runCatching { (getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked }.getOrDefault(false)
        // Returns when the screen is on and unlocked; a screen that is off, or on but locked,
        // continues.
        if (isScreenInteractive() && !locked) return
        // When the overlay helper reports that it handled the request, no notification is posted.
        if (VoiceSessionLauncher.showPassiveOverlay(true)) return
        val open = Intent(this, AssistActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("lockscreen_chat_wake", true)
        val pending = PendingIntent.getActivity(this, 103, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationHelper.createBuilder(this, LOCK_WAKE_CHANNEL_ID)
            .setSmallIcon(2131099672)
            .setContentTitle("Hey Dani")
            .setContentText(Localizer.appContext?.let { Localizer.localize(it, "Mở khung chat với Dani", "Open the chat with Dani") } ?: "Open the chat with Dani")
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setAutoCancel(true)
        NotificationHelper.setAutoDismissTimeout(builder)
        try {
            // Posted under its own ID, separate from the foreground notification's NOTIF_ID.
            notifManager.notify(NOTIF_LOCK_WAKE_ID, builder.build())
        } catch (_: Throwable) {
        }
    }

    private fun ensureNotificationChannel() {
        // Channels exist only from API 26, so older releases skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try {
            // The background channel is deleted first; a failure there does not stop the new
            // channels from being created.
            NotificationHelper.deleteBackgroundChannel(notifManager)
        } catch (_: Throwable) {}

        val ch = NotificationHelper.createVoiceChannel()
        ch.description = Localizer.appContext?.let { Localizer.localize(it, "Chạy ngầm tối giản", "Minimal background service") } ?: "Minimal background service"
        NotificationHelper.disableVibration(ch)
        NotificationHelper.silenceChannel(ch)
        NotificationHelper.hideBadge(ch)
        notifManager.createNotificationChannel(ch)

        // High importance, but with sound and vibration turned off and public visibility on the
        // lock screen.
        val lockCh = android.app.NotificationChannel(LOCK_WAKE_CHANNEL_ID, Localizer.appContext?.let { Localizer.localize(it, "Đánh thức màn hình khóa", "Lock screen wake") } ?: "Lock screen wake", NotificationManager.IMPORTANCE_HIGH)
        lockCh.description = Localizer.appContext?.let { Localizer.localize(it, "Mở khung chat Hey Dani trên màn hình khóa khi Dani phản hồi", "Open Hey Dani floating chat on lock screen when Dani replies") } ?: "Open Hey Dani floating chat on lock screen when Dani replies"
        NotificationHelper.disableVibration(lockCh)
        NotificationHelper.silenceChannel(lockCh)
        NotificationHelper.setPublicLockscreenVisibility(lockCh)
        NotificationHelper.hideBadge(lockCh)
        notifManager.createNotificationChannel(lockCh)
    }

    /**
     * Order matters. The system managers are fetched before the first foreground start, whose
     * fallback uses notifManager. The channels exist before the notification that uses them is
     * built. The receivers register before updatePowerState, so the sticky battery values are
     * passed in.
     */
    override fun onCreate() {
        super.onCreate()
        activeService = this

        powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        notifManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        ensureNotificationChannel()
        startOrPromoteForeground(showNotificationFallback = true)
        registerDynamicReceivers()
        registerNetworkSwitchCallback()

        PairingStore.publishState(this)

        // The initial state is written before busNotifListener is added.
        VoiceStateStore.updateState { current -> current.copy(isAwake = false, state = "listening") }
        VoiceStateStore.updateState(StateTransform(this, 7))
        VoiceStateStore.addListener(busNotifListener)

        AssistantSession.updatePowerState(isScreenInteractive(), powerManager.isPowerSaveMode, batteryPct, isCharging)
        AssistantSession.syncServiceState(applicationContext)
        VoiceWakeHelper.initialize(this)
        DaniTileService.requestTileListening(this)
    }

    /**
     * ACTION_STOP_SERVICE always stops the service. Any other action first decides the mode,
     * promotes the service to foreground, handles the action and then refreshes the notification.
     * START_STICKY is returned only outside temporary mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        // Dừng hoàn toàn, không phụ thuộc prefs.
        if (action == ACTION_STOP_SERVICE) {
            shutdownCompletely()
            return START_NOT_STICKY
        }

        val backgroundEnabled = PairingStore.isVoiceNotifyServiceEnabled(this)

        // Example: with the background preference off, ACTION_TEMP_CONVO turns on temporary mode;
        // with it on, the service stays in normal mode.
        if (action == ACTION_TEMP_CONVO) {
            tempSessionOnly = !backgroundEnabled
        } else {
            if (backgroundEnabled) {
                tempSessionOnly = false
            } else if (!tempSessionOnly) {
                stopTempServiceCleanly()
                return START_NOT_STICKY
            }
        }
        startOrPromoteForeground(showNotificationFallback = false)
        promoteIfEligible()
        AssistantSession.syncServiceState(applicationContext)

        when (action) {
            ACTION_REFRESH_PREFS -> {
                onPrefsUpdated()
                refreshNotificationIfNeeded()
                return if (tempSessionOnly) START_NOT_STICKY else START_STICKY
            }

            ACTION_STOP_SPEAKING -> {
                AssistantSession.stopPlayback(applicationContext)
                refreshNotificationIfNeeded()
                return if (tempSessionOnly) START_NOT_STICKY else START_STICKY
            }

            ACTION_WAKE_NOW, ACTION_TEMP_CONVO -> {
                val now = SystemClock.elapsedRealtime()
                // Example: lastWakeElapsed 10_000 and now 10_500 gives 500, which is inside
                // 0..900, so the wake is skipped. A lastWakeElapsed of 0 or less skips this check
                // and always wakes.
                if (AssistantSession.lastWakeElapsed > 0 && now - AssistantSession.lastWakeElapsed in 0..900) {
                    // Woken within the last 900 ms: skip another wake
                } else {
                    AssistantSession.wakeNow(applicationContext)
                }
            }
            else -> { }
        }

        refreshNotificationIfNeeded()
        return if (tempSessionOnly) START_NOT_STICKY else START_STICKY
    }

    /**
     * Re-syncs the foreground type and power state and re-applies the current store snapshot to
     * the wake helper, which is the same work the store listener does but driven by a preference
     * change.
     */
    fun onPrefsUpdated() {
        syncForegroundTypeForState()
        AssistantSession.updatePowerState(isScreenInteractive(), powerManager.isPowerSaveMode, batteryPct, isCharging)
        VoiceWakeHelper.applySnapshot(this, VoiceStateStore.state)
        refreshNotificationIfNeeded()
    }

    /**
     * Returns early when the mic is not needed or not permitted. Otherwise it restarts the
     * foreground only if not already mic-promoted, and calls AssistantSession.onMicPromoted in
     * both cases.
     */
    fun promoteIfEligible() {
        if (!shouldIncludeMicFgsType()) return
        if (!micFgsPromoted) startOrPromoteForeground(showNotificationFallback = true)
        AssistantSession.onMicPromoted()
    }

    /**
     * The pending retry and the store listener are removed before the service-stopped state is
     * written, so that update does not reach this instance's listener.
     */
    override fun onDestroy() {
        serviceMainHandler.removeCallbacks(micPromoteRetryRunnable)

        VoiceStateStore.removeListener(busNotifListener)
        VoiceWakeHelper.shutdown()

        unregisterNetworkSwitchCallback()
        unregisterDynamicReceivers()
        releaseWakeLockSafe()

        // Cleared only while it still points to this instance, so a newer instance's reference is
        // kept.
        if (activeService === this) activeService = null

        VoiceStateStore.updateState(StateReducer4.serviceStopped)
        AssistantSession.syncServiceState(applicationContext)
        DaniTileService.requestTileListening(this)
        super.onDestroy()
    }

    /**
     * Unlike stopTempServiceCleanly, this also writes false under voice_notify_service_v2, sets
     * the shut-down state, and syncs AssistantSession and the tile straight away.
     */
    fun shutdownCompletely() {
        tempSessionOnly = false
        PairingStore.getPrefs(this).edit().putBoolean("voice_notify_service_v2", false).apply()
        VoiceStateStore.updateState(StateReducer4.serviceShutDown)
        releaseWakeLockSafe()

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }
        stopSelf()
        AssistantSession.syncServiceState(applicationContext)
        DaniTileService.requestTileListening(this)
    }

    /**
     * Stops without touching preferences or state; onDestroy then writes the stopped state and
     * syncs the session and the tile.
     */
    private fun stopTempServiceCleanly() {
        tempSessionOnly = false
        releaseWakeLockSafe()

        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Throwable) {
        }

        stopSelf()
    }

    companion object {

        const val ACTION_STOP_SPEAKING = "com.cysarel.ACTION_STOP_SPEAKING"
        const val ACTION_START_BG = "com.cysarel.ACTION_START_BG"
        const val ACTION_REFRESH_PREFS = "com.cysarel.ACTION_REFRESH_PREFS"
        const val ACTION_WAKE_NOW = "com.cysarel.ACTION_WAKE_NOW"
        const val ACTION_TEMP_CONVO = "com.cysarel.ACTION_TEMP_CONVO"
        const val ACTION_STOP_SERVICE = "com.cysarel.ACTION_STOP_SERVICE"

        private const val CHANNEL_ID = "cysarel_minimal_v2"
        private const val LEGACY_CHANNEL_ID = "cysarel_bg_channel"
    const val LOCK_WAKE_CHANNEL_ID = "cysarel_lockscreen_wake_v1"
    const val NOTIF_LOCK_WAKE_ID = 4202
        const val NOTIF_ID = 18765

        private const val SAMPLE_RATE = 16000
        private const val CHUNK_SAMPLES = 1600
        private const val PREROLL_CHUNKS = 4

        /**
         * Set in onCreate, cleared in onDestroy, and read by stopSpeaking.
         */
        @JvmField @Volatile var activeService: DaniVoiceService? = null

        /**
         * Speech was stopped in the app: a running service hears it as ACTION_STOP_SPEAKING and
         * shows the new status line.
         */
        @JvmStatic
        fun stopSpeaking() {
            // Does nothing when no service instance is running.
            val svc = activeService ?: return
            try {
                // Goes through startService, so the request is handled in onStartCommand like any
                // other action.
                svc.startService(Intent(svc, DaniVoiceService::class.java).setAction(ACTION_STOP_SPEAKING))
            } catch (_: Throwable) {}
        }
    }
}
