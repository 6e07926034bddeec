package app.ui2

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import com.cysarel.DaniVoiceService
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref

/**
 * The app's session with the paired computer: which conversation is open, the poll and
 * conversation-sync loops, the messages and uploads sent to the computer, the voice turn
 * (wake, listen, think, speak) and the playback of Dani's spoken replies.
 *
 * Everything the computer answers is applied through the reducers into [VoiceStateStore]; the
 * screens only render that snapshot. State that must survive a restart goes through
 * [PairingStore] (active conversation per computer, pins, conversation and chat caches).
 *
 * The computer's state answers (poll, state fetch, uploads, edits, cancels, wake) share one
 * shape; [applyResponse] reads: `ok`, `cid`/`active_cid`, `title`/`active_conv_title`,
 * `messages` (the chat-cache message shape), `recent_tts_ids`, `state`
 * ("idle"/"awake"/"listening"/"thinking"/"speaking"), `transcript`, `subtitle`, `dani_task`,
 * `ag_task`, `ag_running`, `agent_name`, `ide_connected`, `active_tasks`
 * (`[{id, kind, cid, text, agent_name}]`) and `settings` (the synced toggles).
 */
object AssistantSession {

    @Volatile var appContext: Context? = null
    val handler = Handler(Looper.getMainLooper())
    /** Network and disk work that must not block the caller. */
    val ioExecutor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "CysaRel-Io").apply { isDaemon = true } }
    /** Playback runs here one item after another. */
    val speechExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "CysaRel-Speech").apply { isDaemon = true } }

    private const val LISTEN_WINDOW_MS = 15000L
    private const val FOLLOW_UP_WINDOW_MS = 10200L
    private const val SAMPLE_RATE = 16000
    private const val CHUNK_SAMPLES = 1600

    private fun tr(vi: String, en: String): String =
        Localizer.appContext?.let { Localizer.localize(it, vi, en) } ?: en

    // ── Conversation ─────────────────────────────────────────────────────────────────────────

    /** "" is none yet, "new" is a conversation the computer has not created yet. */
    @Volatile var activeConversationId: String = ""
    @Volatile var activeConversationTitle: String = ""
    private val loadLock = Any()
    @Volatile private var loadedPcKey: String? = null

    /**
     * Loads the stored conversation of the paired computer into the snapshot once per computer,
     * then makes sure the poll loop runs. Every screen and service calls it on start.
     */
    fun ensureLoaded(ctx: Context) {
        val app = ctx.applicationContext
        appContext = app
        val pcKey = PairingStore.getPcStorageKey(app)
        if (loadedPcKey != pcKey) synchronized(loadLock) {
            if (loadedPcKey != pcKey) {
                // Another computer was loaded before: its conversation must not leak into this one.
                val switched = loadedPcKey != null
                activeConversationId = PairingStore.getActiveConversationId(app)
                activeConversationTitle = PairingStore.getActiveConversationTitle(app)
                if (switched) {
                    VoiceStateStore.updateState { s -> s.copy(messages = emptyList(), conversations = emptyList(), activeCid = "", pendingUploads = emptyList()) }
                    // The next poll is a full fetch: the other computer's TTS ids mark none of this one's as heard.
                    restartPoll()
                    sessionsSeq = -1
                }
                (app as? ContextWrapper)?.let { PairingStore.publishState(it) }
                // The stored "Run in background", which the drawer's switch shows before the service runs.
                VoiceStateStore.updateState { s -> s.copy(serviceEnabled = PairingStore.isVoiceNotifyServiceEnabled(app)) }
                loadedPcKey = pcKey
            }
        }
        setSyncEnabled(app, true)
    }

    /** Shows [cid] with its cached messages, remembers it for this computer and fetches its state. */
    fun openConversation(ctx: Context, cid: String, title: String) {
        val app = ctx.applicationContext
        ensureLoaded(app)
        val target = cid.trim().ifEmpty { "new" }
        val previous = activeConversationId
        activeConversationId = target
        activeConversationTitle = title.trim().ifEmpty {
            if (target == "new") tr("Cuộc trò chuyện mới", "New conversation") else activeConversationTitle
        }
        PairingStore.setActiveConversation(app, target, activeConversationTitle)
        // The switch (ScreenLambda kind 2) drops what the old conversation had on screen; it keeps the
        // messages for StateReducer3 mode 0, which moves their unsent ones and the uploads over.
        val history = PairingStore.loadChatHistory(app, target)
        VoiceStateStore.updateState { s -> StateReducer3(history, target, previous, "new", 0)(ScreenLambda(target, activeConversationTitle, s.messages, 2)(s)) }
        // The poll for the old conversation is stale; the next one is a full fetch of this one.
        restartPoll()
        if (target != "new") ioExecutor.execute(BackgroundWorker(app, 2))
        syncConversations(app, true)
    }

    /** Opens a conversation known only locally (a cached row or "new"). */
    fun beginLocalSession(ctx: Context, localId: String) {
        val cached = VoiceStateStore.state.conversations.firstOrNull { it.cid == localId }?.title.orEmpty()
        openConversation(ctx, localId, cached)
    }

    /**
     * The computer answered for [requestedCid] with another conversation: a "new" one it created,
     * or the pinned one it routed the turn to. The local state follows it.
     */
    fun adoptActiveConversation(ctx: Context, requestedCid: String, poll: JSONObject) {
        val cid = poll.optString("active_cid", "").trim().ifEmpty { poll.optString("cid", "").trim() }
        if (cid.isEmpty() || cid == "new" || cid == "*" || cid == activeConversationId) return
        val title = poll.optString("active_conv_title", "").trim().ifEmpty { poll.optString("title", "").trim() }
        val local = activeConversationId
        if (local.isEmpty() || local == "new" || requestedCid == "new") {
            // The local "new" conversation now has the computer's id: messages and uploads move over.
            activeConversationId = cid
            if (title.isNotEmpty()) activeConversationTitle = title
            PairingStore.setActiveConversation(ctx, cid, activeConversationTitle)
            VoiceStateStore.updateState(StateReducer2(cid, 4))
            persistState()
        } else {
            openConversation(ctx, cid, title)
        }
        syncConversations(ctx, true)
    }

    /** The cid a server answer belongs to, or "" when it names none. */
    private fun answerCid(json: JSONObject): String =
        json.optString("cid", "").trim().ifEmpty { json.optString("active_cid", "").trim() }

    /** Edits: the conversation the answer belongs to, adopting it when "new" was active. */
    fun resolveConversationId(ctx: Context, targetCid: String, resp: JSONObject): String {
        val cid = answerCid(resp).ifEmpty { targetCid.trim() }
        if ((activeConversationId.isEmpty() || activeConversationId == "new") && cid.isNotEmpty() && cid != "new") {
            adoptActiveConversation(ctx, activeConversationId, JSONObject().put("active_cid", cid)
                .put("active_conv_title", resp.optString("title", "")))
        }
        return cid
    }

    /**
     * Uploads: records the user's message for a sent photo, video or file from the computer's
     * answer (its ids), drops the upload row [localId] and returns the conversation it went to.
     */
    fun resolveConversationId(
        ctx: Context, localId: String, targetCid: String, isVideo: Boolean, caption: String,
        resp: JSONObject, quote: DaniQuotedReply?, isFile: Boolean = false, fileName: String = "",
        fileSize: Long = 0L, mime: String = "",
    ): String {
        val cid = resolveConversationId(ctx, targetCid, resp)
        val imageIds = ArrayList<String>()
        resp.optJSONArray("image_ids")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i, "").trim().let { if (it.isNotEmpty() && it !in imageIds) imageIds += it }
        }
        resp.optString("image_id", "").trim().let { if (it.isNotEmpty() && imageIds.isEmpty()) imageIds += it }
        val fileId = resp.optString("file_id", "").trim()
        val files = ArrayList<DaniFileAttachment>()
        if (isFile && fileId.isNotEmpty()) files += DaniFileAttachment(fileId, fileName, fileSize, mime)
        val visible = Ref.ObjectRef<List<DaniMessage>>()
        val elsewhere = Ref.ObjectRef<DaniMessage>()
        VoiceStateStore.updateState(UploadStateUpdater(
            cid, true, resp.optInt("msg_id", resp.optInt("user_msg_id", 0)), isFile,
            imageIds.firstOrNull().orEmpty(), imageIds, isVideo, resp.optString("video_id", "").trim(),
            fileId, fileName, fileSize, mime, files, System.currentTimeMillis() / 1000.0, caption, "",
            false, quote?.msgId ?: 0, quote?.senderName ?: "", quote?.text ?: "", quote?.isIde ?: false,
            visible, elsewhere, localId,
        ))
        // A message for a conversation that is not on screen goes straight into its cache.
        elsewhere.element?.let { msg ->
            ioExecutor.execute { PairingStore.saveChatHistory(ctx, cid, PairingStore.loadChatHistory(ctx, cid) + msg) }
        }
        return cid
    }

    /** A task text is stale once nothing on the computer or in the voice turn is working on it. */
    fun isStaleStatus(task: String): Boolean = task.isBlank() || (!agentBusy && !voiceTaskPending)

    // ── Polling and conversation sync ─────────────────────────────────────────────────────────

    val running = AtomicBoolean(false)
    /** The poll loop waits on this; whoever changes what the loop depends on notifies it. */
    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    val pollLock = java.lang.Object()
    val pollGeneration = AtomicInteger(0)
    @Volatile var lastSeq: Int = 0
    @Volatile var longPoll: Boolean = true
    @Volatile var clientId: String = ""
    val wakeLockGuard = Any()
    @Volatile var turnWakeLock: PowerManager.WakeLock? = null
    @Volatile var sessionsSeq: Int = -1
    @Volatile var receivedCount: Int = 0
    @Volatile var firstIndex: Int = -1
    @Volatile var lastIndex: Int = -1
    val syncInProgress = AtomicBoolean(false)
    @Volatile var syncAgain: Boolean = false
    @Volatile var lastSyncRealtime: Long = 0L
    /** A local pin change; the conversation sync keeps local pins for 6 s after it. */
    @Volatile var lastPinChangeAt: Long = 0L
    /** A local auto-route change; it beats the computer's value for 3 s. */
    @Volatile var autoRouteChangedAt: Long = 0L
    /** Every pin request takes a number; only the answer to the newest one is stored. */
    @JvmField val pinRequestSeq = AtomicLong(0L)

    /** Starts or stops the poll loop. Stopped, no thread runs; started, one does. */
    fun setSyncEnabled(ctx: Context, enabled: Boolean) {
        val app = ctx.applicationContext
        if (!enabled) {
            running.set(false)
        } else if (PairingStore.isPaired(app) && running.compareAndSet(false, true)) {
            Thread(BackgroundWorker(app, 0), "CysaRel-Poll").apply { isDaemon = true }.start()
        }
        wakePoll()
    }

    private fun wakePoll() {
        synchronized(pollLock) { pollLock.notifyAll() }
    }

    /** Makes any poll in flight stale and the next one a full fetch. */
    private fun restartPoll() {
        pollGeneration.incrementAndGet()
        lastSeq = 0
        receivedCount = 0
        wakePoll()
    }

    fun startPolling(ctx: Context) {
        val app = ctx.applicationContext
        appContext = app
        clientId = PairingStore.getPersistentDeviceId(app)
        webSocket.startConnectThread(app)
    }

    /** Short polls (with the turn wake lock) while a turn is under way, long polls otherwise. */
    fun updatePollState(ctx: Context) {
        val s = VoiceStateStore.state
        longPoll = !(s.canCancel || s.state == "thinking" || s.isSpeaking || isInConversation)
    }

    fun shouldPoll(ctx: Context): Boolean = running.get() && PairingStore.isPaired(ctx)

    /** The first answer after the cursor was reset is a full fetch of what was there before. */
    fun handlePollResult(ctx: Context, poll: JSONObject) {
        val seq = poll.optInt("seq", 0)
        val history = receivedCount == 0
        receivedCount += 1
        if (seq > 0) {
            if (firstIndex < 0) firstIndex = seq
            lastIndex = seq
        }
        apply(ctx, poll, false, !(poll.has("messages") || poll.has("recent_tts_ids")), history)
    }

    /** Fetches the conversation list now, or once more after the one running. */
    @JvmStatic
    fun syncConversations(ctx: Context, force: Boolean) {
        val app = ctx.applicationContext
        // Unforced syncs come from the 3-minute timer and are skipped right after another one.
        if (!force && SystemClock.elapsedRealtime() - lastSyncRealtime < 15000L && lastSyncRealtime > 0) return
        if (syncInProgress.compareAndSet(false, true)) {
            ioExecutor.execute(BackgroundWorker(app, 3))
        } else {
            syncAgain = true
        }
    }

    /** After a network change: a fresh live link and a full fetch. */
    fun syncState(ctx: Context) {
        webSocket.reconnect(ctx, true)
        restartPoll()
        syncConversations(ctx, true)
    }

    /** Fetches and applies the whole state of the active conversation. */
    fun refreshState(ctx: Context) {
        val cid = activeConversationId
        val state = ApiClient.pollState(ctx, 0, 0, cid, null) ?: return
        if (cid == activeConversationId) apply(ctx, state, false, false, true)
    }

    fun onNetworkChanged(ctx: Context) {
        ioExecutor.execute(BackgroundWorker(ctx.applicationContext, 1))
    }

    /**
     * Local pins the computer has not confirmed yet are sent again. When the computer already
     * holds the same list, the pins are only marked synced.
     */
    fun pushPinnedConversations(serverPins: List<String>?, ctx: Context) {
        val local = PairingStore.loadPinnedConversationIds(ctx)
        if (serverPins != null && serverPins == local) {
            PairingStore.setPinnedSyncDirty(ctx, false)
            return
        }
        ioExecutor.execute(ConversationFetchTask(ctx, local, "", true, pinRequestSeq.get(), local.toSet()))
    }

    /** Republishes the stored pins and settings after a local pin change. */
    fun recompose(ctx: Context) {
        (ctx.applicationContext as? ContextWrapper)?.let { PairingStore.publishState(it) }
    }

    // ── Applying what the computer answers ────────────────────────────────────────────────────

    /** Tasks the computer runs for this phone, from its last answer. */
    @Volatile var agentBusy: Boolean = false
    /** A spoken question went to the computer and its answer has not come yet. */
    @Volatile var voiceTaskPending: Boolean = false
    /** The thinking status of a spoken question is held until then (elapsedRealtime). */
    @Volatile var statusHoldUntil: Long = 0L
    @Volatile var thinkingSince: Long = 0L
    private val seenTtsIds = Collections.synchronizedSet(HashSet<Int>())

    /**
     * Applies one state answer of the computer. [fromWake] marks the answer to a voice command,
     * whose `state` must not end the local listening; [isPartial] marks an answer without
     * `messages`, which leaves the transcript alone.
     */
    @JvmStatic
    @JvmOverloads
    fun applyResponse(ctx: Context, json: JSONObject, fromWake: Boolean = false, isPartial: Boolean = false) {
        apply(ctx, json, fromWake, isPartial, false)
    }

    /** [history] marks a full fetch: the replies in it were heard before and are not spoken. */
    private fun apply(ctx: Context, json: JSONObject, fromWake: Boolean, isPartial: Boolean, history: Boolean) {
        val app = ctx.applicationContext
        appContext = app
        if (!json.optBoolean("ok", true)) return
        val cid = answerCid(json)
        val current = activeConversationId
        val serverMessages = if (!isPartial && json.has("messages")) {
            PairingStore.parseChatHistory(json.optJSONArray("messages")?.toString() ?: "[]", cid.ifEmpty { current })
        } else null
        // An answer for a conversation that is not on screen only refreshes its cache.
        if (cid.isNotEmpty() && cid != "*" && current.isNotEmpty() && current != "new" && cid != current) {
            if (serverMessages != null) ioExecutor.execute {
                PairingStore.saveChatHistory(app, cid, buildMessages(PairingStore.loadChatHistory(app, cid), cid, serverMessages))
            }
            return
        }
        applySettings(app, json.optJSONObject("settings"))
        val tasks = json.optJSONArray("active_tasks")?.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i) }.map {
                DaniActiveTaskItem(it.optString("id"), it.optString("kind", "dani"), it.optString("cid", cid),
                    it.optString("text"), it.optString("upload_local_id"), it.optString("agent_name"))
            }
        }
        val serverState = if (fromWake) "" else json.optString("state", "")
        val agRunning = json.optBoolean("ag_running", false)
        agentBusy = agRunning || serverState == "thinking" || (tasks?.isNotEmpty() ?: false)
        val transcript = json.optString("transcript", "").trim()
        // The computer has the whole question: the listening part of the turn is over.
        if (serverState == "thinking" && (listenDeadline > 0L || recording)) onQuestionHeard(app, transcript)
        // The computer answered the spoken question (a reply, nothing running).
        if (serverState != "thinking" && serverMessages?.lastOrNull()?.let { it.role != "user" } == true) voiceTaskPending = false
        // A typed message on its way: an older answer must not undo its "thinking".
        val holding = isResponding
        VoiceStateStore.updateState { s ->
            val messages = if (serverMessages != null) buildMessages(s.messages, cid.ifEmpty { current }, serverMessages) else s.messages
            val daniTask = when {
                json.has("dani_task") -> json.optString("dani_task")
                isStaleStatus(s.daniTask) && !holding -> ""
                else -> s.daniTask
            }
            val activeTasks = tasks ?: s.activeTasks
            val uploading = s.pendingUploads.any { it.status == "uploading" || it.status == "processing" }
            val busy = agentBusy || daniTask.isNotBlank() || activeTasks.isNotEmpty() || uploading || voiceTaskPending
            val phase = when {
                s.isSpeaking -> "speaking"
                serverState == "thinking" || (holding && s.state == "thinking") -> "thinking"
                listenDeadline > 0L -> s.state
                serverState == "listening" || serverState == "awake" -> serverState
                busy && s.state == "thinking" -> "thinking"
                else -> if (isAwake()) "awake" else "idle"
            }
            s.copy(
                serverReachable = true,
                state = phase,
                liveTranscript = if (transcript.isNotEmpty() && !s.isSpeaking) transcript else s.liveTranscript,
                subtitle = if (json.has("subtitle")) json.optString("subtitle") else s.subtitle,
                daniTask = daniTask,
                agTask = if (json.has("ag_task")) json.optString("ag_task") else s.agTask,
                agRunning = if (json.has("ag_running")) agRunning else s.agRunning,
                agentName = if (json.has("agent_name")) json.optString("agent_name") else s.agentName,
                ideConnected = if (json.has("ide_connected")) json.optBoolean("ide_connected") else s.ideConnected,
                activeTasks = activeTasks,
                canCancel = busy,
                messages = messages,
            )
        }
        if (serverMessages != null) persistState()
        queueNewReplies(app, json, serverMessages, history)
    }

    /**
     * Merges the computer's messages into [current] by id: the computer's copy wins, older local
     * messages stay, and a local message the computer now holds under another id is dropped.
     */
    fun buildMessages(current: List<DaniMessage>, cid: String, server: List<DaniMessage>): List<DaniMessage> {
        if (server.isEmpty()) return current
        val byId = LinkedHashMap<Int, DaniMessage>()
        val serverIds = server.map { it.id }.toHashSet()
        for (m in current) {
            if (m.cid.isNotEmpty() && m.cid != cid && m.cid != "new") continue
            val echoed = m.id !in serverIds && server.any { it.role == m.role && it.text == m.text && it.id >= m.id }
            if (!echoed) byId[m.id] = m
        }
        val hidden = appContext?.let { hiddenMessages(it) }.orEmpty()
        for (m in server) if (m.cid.ifEmpty { cid } + ":" + m.id !in hidden) byId[m.id] = m
        return byId.values.sortedBy { it.id }
    }

    /** Messages deleted on this phone, as "cid:id", per computer. */
    private fun hiddenMessages(ctx: Context): Set<String> =
        PairingStore.getPrefs(ctx).getStringSet("hidden_messages_" + PairingStore.getPcStorageKey(ctx), null).orEmpty()

    /**
     * Deletes [m] from this phone's copy of the conversation. The computer keeps its own, so its
     * later answers leave that message out too.
     */
    fun deleteMessage(ctx: Context, m: DaniMessage) {
        val app = ctx.applicationContext
        appContext = app
        val key = m.cid.ifEmpty { activeConversationId } + ":" + m.id
        PairingStore.getPrefs(app).edit()
            .putStringSet("hidden_messages_" + PairingStore.getPcStorageKey(app), hiddenMessages(app) + key).apply()
        VoiceStateStore.updateState { s -> s.copy(messages = s.messages.filterNot { it.id == m.id && it.cid == m.cid }) }
        persistState()
    }

    /** Settings changed on the computer; a local change of the last 3 s wins over them. */
    private fun applySettings(ctx: Context, settings: JSONObject?) {
        if (settings == null) return
        val now = SystemClock.elapsedRealtime()
        fun fresh(stamp: Long) = stamp > 0L && now - stamp in 0..3000L
        val prefs = PairingStore.getPrefs(ctx).edit()
        if (settings.has("play_on_pc") && !fresh(lastPlayOnPcMs)) prefs.putBoolean("play_on_pc", settings.optBoolean("play_on_pc"))
        if (settings.has("play_on_phone") && !fresh(lastPlayOnPhoneMs)) prefs.putBoolean("play_on_phone", settings.optBoolean("play_on_phone"))
        if (settings.has("passive_hotword_v2") && !fresh(lastPassiveHotwordMs)) prefs.putBoolean("passive_hotword_v2", settings.optBoolean("passive_hotword_v2"))
        if (settings.has("narrate_ide_tasks") && !fresh(lastNarrateMs)) prefs.putBoolean("narrate_ide_tasks", settings.optBoolean("narrate_ide_tasks"))
        if (settings.has("voice_enabled") && !fresh(lastVoiceChangeMs)) prefs.putBoolean("voice_enabled", settings.optBoolean("voice_enabled"))
        prefs.apply()
        // The computer names the mode target_mode, as the phone sends it.
        if (settings.has("target_mode") && !fresh(lastModeChangeMs)) {
            PairingStore.setChatTargetMode(ctx, settings.optString("target_mode"))
        }
        if (settings.has("lang") && !fresh(languageChangedAt)) {
            PairingStore.setAppLanguage(ctx, settings.optString("lang"))
        }
        val theme = settings.optString("app_theme_mode", "")
        if (theme.isNotEmpty() && !fresh(lastThemeChangeMs)) PairingStore.setAppThemeMode(ctx, theme)
        VoiceStateStore.updateState(SettingsUpdater(ctx, 1))
        VoiceStateStore.updateState { s -> s.copy(playOnPc = PairingStore.isPlayOnPc(ctx), uiTheme = PairingStore.getAppThemeMode(ctx)) }
    }

    /** Saves the transcript of the active conversation and refreshes the notification. */
    fun persistState() {
        val app = appContext ?: return
        val cid = activeConversationId
        val messages = VoiceStateStore.state.messages
        ioExecutor.execute { PairingStore.saveChatHistory(app, cid, messages) }
        refreshNotification(app)
    }

    /** The same save, done now on this thread. */
    @JvmStatic
    fun flushState() {
        val app = appContext ?: return
        PairingStore.saveChatHistory(app, activeConversationId, VoiceStateStore.state.messages)
    }

    fun notifyStateChanged() {
        persistState()
    }

    /** Recomputes whether anything can still be cancelled after the uploads or tasks changed. */
    fun refreshUi() {
        VoiceStateStore.updateState(StateReducer4.refreshCanCancel)
    }

    // ── Sending ───────────────────────────────────────────────────────────────────────────────

    /** Tags this app run's messages for the computer. */
    val sessionTag: String = "app-" + UUID.randomUUID().toString().take(8)
    /** The number of the next typed message. */
    val requestIds = AtomicInteger(1)
    /** A typed message went out: no follow-up listening until then. */
    @Volatile var suppressUntilMs: Long = 0L
    /** The voice service is starting for a wake; the composer must not start a second mic. */
    @Volatile var busyUntil: Long = 0L
    /** A typed message is on its way to the computer. */
    @Volatile var isResponding: Boolean = false

    fun isBusy(): Boolean = agentBusy || voiceTaskPending || pendingUploads.isNotEmpty()

    fun getQuotedReply(): DaniQuotedReply? = VoiceStateStore.state.quotedReply

    @Volatile var pendingPhotoBytes: ByteArray? = null
    @Volatile var pendingPhotoPreview: android.graphics.Bitmap? = null
    @Volatile var pendingPhotos: List<ByteArray> = emptyList()
    @Volatile var pendingPhotoPreviews: List<android.graphics.Bitmap> = emptyList()
    @Volatile var pendingVideo: PreparedVideo? = null
    @Volatile var pendingFile: PreparedFile? = null

    fun clearPendingPhotos() {
        pendingPhotoBytes = null
        pendingPhotoPreview = null
        pendingPhotos = emptyList()
        pendingPhotoPreviews = emptyList()
    }

    fun clearPendingVideo(deleteFile: Boolean) {
        val video = pendingVideo ?: return
        pendingVideo = null
        if (deleteFile) runCatching { video.tempFile.delete() }
    }

    fun clearPendingFile(deleteFile: Boolean) {
        val file = pendingFile ?: return
        pendingFile = null
        if (deleteFile) runCatching { file.tempFile.delete() }
    }

    /** The screenshot the assistant overlay staged for the next question. */
    fun setPendingScreenshot(bytes: ByteArray?) {
        pendingPhotoBytes = bytes
    }

    fun takeSavedBytes(): ByteArray? = pendingPhotoBytes

    fun cancelScreenshot() {
        pendingPhotoBytes = null
        pendingPhotoPreview = null
    }

    /** Uploads in flight by local id, with the canceller of their connections. */
    val pendingUploads = ConcurrentHashMap<String, ConnectionCanceller>()
    /** Moves on when the uploads are cancelled: their late answers are dropped. */
    val uploadGeneration = AtomicInteger(0)

    /**
     * Sends the staged video, file or photos (in that order, one kind) with [caption] to the
     * active conversation. [withVoice] marks the caption as the spoken question. False when
     * nothing was staged.
     */
    fun sendPendingMedia(ctx: Context, caption: String, withVoice: Boolean = false): Boolean {
        val app = ctx.applicationContext
        val quote = getQuotedReply()
        val cid = activeConversationId.ifEmpty { "new" }
        val localId = "up_" + UUID.randomUUID().toString().take(12)
        val canceller = ConnectionCanceller()
        val gen = uploadGeneration.get()
        val nowSec = System.currentTimeMillis() / 1000.0
        val video = pendingVideo
        val file = pendingFile
        val photos = pendingPhotos.ifEmpty { listOfNotNull(pendingPhotoBytes) }
        val row = PendingMediaUpload(
            localId = localId, createdAtSec = nowSec, isVideo = video != null,
            previewBitmap = video?.previewBitmap ?: pendingPhotoPreview,
            previewBitmaps = if (video == null && file == null) pendingPhotoPreviews else emptyList(),
            localVideoFile = video?.tempFile, captionText = caption,
            totalBytes = video?.tempFile?.length() ?: file?.sizeBytes ?: photos.sumOf { it.size.toLong() },
            cid = cid, replyToId = quote?.msgId ?: 0, replyToSender = quote?.senderName ?: "",
            replyToText = quote?.text ?: "", replyToIsIde = quote?.isIde ?: false,
            isFile = video == null && file != null, fileName = file?.fileName ?: "", fileMime = file?.mime ?: "",
        )
        val task: Runnable = when {
            video != null -> {
                pendingVideo = null
                VoiceStateStore.updateState(if (withVoice) ChatPromptUpdater(cid, row, 0) else UploadStatusUpdater(row, 1))
                UploadTask(app, localId, video, canceller, gen, caption, quote, cid)
            }
            file != null -> {
                pendingFile = null
                VoiceStateStore.updateState(if (withVoice) ChatPromptUpdater(cid, row, 1) else UploadStatusUpdater(row, 0))
                FileUploadRunnable(app, file.sizeBytes, localId, canceller, gen, file, caption, quote, cid)
            }
            photos.isNotEmpty() -> {
                val previews = ArrayList(pendingPhotoPreviews)
                clearPendingPhotos()
                val label = tr("Đang tải ảnh lên Dani...", "Uploading photo to Dani...")
                VoiceStateStore.updateState(if (withVoice) ScreenLambda(cid, row, label, 1) else ChatPromptUpdater(row, label))
                PhotoUploadTask(app, photos, caption, quote, cid, canceller, gen, previews, localId)
            }
            else -> return false
        }
        pendingUploads[localId] = canceller
        ioExecutor.execute(task)
        return true
    }

    /**
     * Makes a video ready to send: re-encoded smaller where the phone can ([transcodeVideo]), else
     * the original, then checked against the plan's limit.
     */
    fun prepareUpload(ctx: Context, localId: String, file: File, mime: String, cancel: ConnectionCanceller): PreparedUpload {
        val small = transcodeVideo(ctx, localId, file, cancel)
        val sent = small ?: file
        val limit = PairingStore.getVideoLimitBytes(ctx)
        val size = sent.length()
        return PreparedUpload(sent, if (small != null) MimeTypes.VIDEO_MP4 else mime, small, if (limit > 0L && size > limit) size else 0L, limit)
    }

    /**
     * Re-encodes [src] to H.264/AAC MP4, at most 720p, with media3's Transformer. It runs on the
     * main looper (a Transformer lives on the thread that built it) while this upload thread
     * waits; its progress shows on the upload's row (ProgressPoller). A cancel of the upload
     * stops it. Null where the phone can't (no encoder, a source it can't read, a cancel): the
     * original is sent then.
     */
    fun transcodeVideo(ctx: Context, localId: String, src: File, cancel: ConnectionCanceller): File? {
        val app = ctx.applicationContext
        val out = File(app.cacheDir, "dani_tx_$localId.mp4")
        val exported = AtomicBoolean(false)
        val success = AtomicBoolean(false)
        val done = CountDownLatch(1)
        val stopped = AtomicBoolean(false)
        val transformer = Ref.ObjectRef<Transformer?>()
        val shortSide = runCatching {
            val probe = MediaMetadataRetriever()
            try {
                probe.setDataSource(src.path)
                minOf(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt(),
                    probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt())
            } finally {
                probe.release()
            }
        }.getOrDefault(0)
        cancel.pendingCancel = {
            MainThread.handler.post(CleanupRunnable(transformer, 1))
            done.countDown()
        }
        MainThread.handler.post {
            try {
                val t = Transformer.Builder(app)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(VideoTranscodeListener(exported, success, done))
                    .build()
                transformer.element = t
                // Only a video larger than 720p is scaled down.
                val effects = if (shortSide > 720) Effects(emptyList(), listOf(Presentation.createForShortSide(720))) else Effects.EMPTY
                val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src))).setEffects(effects).build()
                t.start(item, out.path)
                MainThread.handler.post(ProgressPoller(stopped, cancel, transformer, ProgressHolder(), StateReducer2(localId, 2)))
            } catch (e: Throwable) {
                Log.w("DaniVideoCompressor", "Transcode fallback: " + e.message)
                done.countDown()
            }
        }
        val finished = try {
            done.await(10, TimeUnit.MINUTES)
        } catch (_: InterruptedException) {
            false
        }
        stopped.set(true)
        cancel.pendingCancel = null
        if (finished && success.get() && !cancel.cancelFlag().get() && out.length() > 0L) return out
        // Failed, cancelled or stuck: the export stops and what it wrote goes.
        MainThread.handler.post(CleanupRunnable(transformer, 1))
        CleanupRunnable(Ref.ObjectRef<List<File>>().apply { element = listOf(out) }, 0).run()
        return null
    }

    /** The computer refused the size (or the plan does): the row fails and the limit is shown. */
    fun isLimitError(resp: JSONObject?): Boolean =
        resp != null && (resp.optString("error") == "file_too_large" || resp.optInt("http_code") == 413 ||
            resp.optLong("limit_bytes", -1L) > 0L || resp.optLong("limit_mb", -1L) > 0L)

    fun reportFileLimit(ctx: Context, localId: String, fileBytes: Long, limitBytes: Long, isFile: Boolean) {
        val usedMb = (fileBytes + 1048575L) / 1048576L
        val limitMb = limitBytes / 1048576L
        val msg = Localizer.format("Tệp quá lớn ({0} MB). Giới hạn gói của bạn là {1} MB.",
            "File too large ({0} MB). Your plan's limit is {1} MB.", usedMb, limitMb)
        markUploadFailed(localId, msg)
        handler.post(ToastFallbackRunnable(ownerContext as? Activity, usedMb, limitMb, isFile, ctx, msg))
    }

    fun markUploadFailed(localId: String, msg: String) {
        VoiceStateStore.updateState(MainLambda(localId, msg, 4))
    }

    /** One upload ended, whatever its outcome. */
    fun onUploadFinished(ctx: Context) {
        refreshUi()
    }

    /** A tap on a failed upload row removes it and its local copy. */
    fun clearFailedUpload(item: PendingMediaUpload) {
        val removed = Ref.ObjectRef<Any?>()
        VoiceStateStore.updateState(StateUpdater(removed, item.localId, 1))
        (removed.element as? File)?.let { f -> ioExecutor.execute { runCatching { f.delete() } } }
    }

    // ── Edit and cancel ───────────────────────────────────────────────────────────────────────

    val editCallRef = AtomicReference<HttpURLConnection?>(null)
    val editGeneration = AtomicInteger(0)

    /** Replaces a sent message's text; with [redispatch] the computer runs it again. */
    fun editMessage(ctx: Context, messageId: Int, text: String, redispatch: Boolean) {
        val clean = text.trim()
        if (clean.isEmpty()) return
        val gen = editGeneration.incrementAndGet()
        editCallRef.getAndSet(null)?.let { c -> ioExecutor.execute { runCatching { c.disconnect() } } }
        VoiceStateStore.updateState(RerunEditFunction(clean, messageId, redispatch))
        ioExecutor.execute(EditMessageTask(ctx.applicationContext, messageId, clean, redispatch, activeConversationId, gen))
    }

    /** The edit's turn is over: a re-run's "Re-running edited request..." note goes with it. */
    fun onEditFinished() {
        editCallRef.set(null)
        VoiceStateStore.updateState { s -> s.copy(subtitle = "") }
        refreshUi()
    }

    /** The stop press: the computer stops everything for this conversation, uploads included. */
    fun cancelCurrentTask() {
        val app = appContext ?: return
        uploadGeneration.incrementAndGet()
        for (c in pendingUploads.values) c.cancel()
        pendingUploads.clear()
        val removed = Ref.ObjectRef<Any?>()
        VoiceStateStore.updateState(StateUpdater(removed, activeConversationId, 0))
        (removed.element as? List<*>)?.let { files -> ioExecutor.execute { files.forEach { runCatching { (it as File).delete() } } } }
        ioExecutor.execute(UserCancelTask(2, app, activeConversationId))
    }

    /** The cross on one task of the live task bar. */
    fun cancelTask(ctx: Context, task: DaniActiveTaskItem) {
        val cid = task.cid.ifEmpty { activeConversationId }
        VoiceStateStore.updateState(MainLambda(cid, task, 3))
        ioExecutor.execute(UserCancelTask(if (task.kind == "ag") 1 else 0, ctx.applicationContext, cid))
    }

    /** After a cancel: nothing of this turn is pending any more. */
    fun clearActiveSession() {
        voiceTaskPending = false
        agentBusy = false
        followUpActive = false
        statusHoldUntil = 0L
        refreshUi()
    }

    // ── Voice: wake, listen, think ────────────────────────────────────────────────────────────

    /** Voice commands and wake snapshots carry this number; older answers are dropped. */
    @JvmField val wakeSequence = AtomicInteger(0)
    @Volatile var lastWakeElapsed: Long = 0L
    /** End of the listening window (elapsedRealtime); 0 when not listening. */
    @Volatile var listenDeadline: Long = 0L
    /** A spoken reply is expected; after it the phone listens for a follow-up. */
    @Volatile var followUpActive: Boolean = false
    @Volatile var pendingFollowUp: Runnable? = null
    @Volatile var ownerContext: Context? = null
    @Volatile var tempSessionActive: Boolean = false
    /** The TTS id the temporary session plays; 0 when none. */
    @Volatile var tempSessionId: Int = 0
    /** A wake asked the voice service to start and it has not listened yet. */
    @Volatile var startGuard: Boolean = false
    /** A new listening turn does not start again before then (elapsedRealtime). */
    @Volatile var nextStartAllowedMs: Long = 0L
    @Volatile private var powerState: PowerState = PowerState.DISABLED_PASSIVE
    @Volatile private var recording = false
    private val recordGeneration = AtomicInteger(0)
    private val listenTicker = PlaybackTicker(0)

    /** The hand-rolled live link to the computer: microphone audio up, spoken replies down. */
    private val webSocket: WebSocketClient by lazy { WebSocketClient() }

    /**
     * An event the computer pushes over the live link: the start and end of a streamed reply, a
     * wake from the computer's side, or a state push in the poll's shape. Any event also wakes
     * the poll, so what changed is fetched at once.
     */
    fun handleEvent(event: JSONObject) {
        val app = appContext ?: return
        when (event.optString("type")) {
            "tts_stream_start" -> startStream(app, event.optInt("tts_id", 0), event.optInt("sample_rate", 24000))
            "tts_stream_end" -> finishStream()
            "wake" -> handler.post {
                wakeNow(app)
                DaniVoiceService.activeService?.showLockScreenChat()
            }
            else -> if (event.has("state") || event.has("messages")) {
                applyResponse(app, event, isPartial = !event.has("messages"))
            }
        }
        wakePoll()
    }

    /** The live link dropped: a stream it fed ends, and a turn still listening dials again. */
    fun resetVoiceState(reason: String) {
        finishStream()
        val app = appContext ?: return
        if (recording) webSocket.startConnectThread(app)
    }

    fun isAwake(): Boolean = listenDeadline > 0L || followUpActive

    val isInConversation: Boolean
        get() = isAwake() || tempSessionActive || voiceTaskPending || isSpeaking

    val needsMicrophone: Boolean
        get() = recording || listenDeadline > 0L || SystemClock.elapsedRealtime() < busyUntil

    /** A wake was asked for; the voice service is starting and will need the microphone. */
    fun markWakeRequested(ctx: Context) {
        appContext = ctx.applicationContext
        startGuard = true
        busyUntil = SystemClock.elapsedRealtime() + 3000L
    }

    fun prepareForeground(activity: Activity) {
        ownerContext = activity
        ensureLoaded(activity)
    }

    fun prepareSession(ctx: Context) {
        ensureLoaded(ctx)
        webSocket.startConnectThread(ctx)
    }

    fun attachContext(ctx: Context) {
        ownerContext = ctx
    }

    /** The overlay closed mid-question: the listening part ends, a reply still plays. */
    fun cancelSession() {
        if (listenDeadline > 0L || recording) {
            listenDeadline = 0L
            followUpActive = false
            stopListening(false)
            stopRecording(true)
        }
    }

    /** Opens the listening window: the microphone streams to the computer, which transcribes it. */
    fun wakeNow(ctx: Context) {
        val app = ctx.applicationContext
        appContext = app
        ensureLoaded(app)
        val now = SystemClock.elapsedRealtime()
        lastWakeElapsed = now
        busyUntil = 0L
        startGuard = false
        nextStartAllowedMs = now + 1200L
        val gen = wakeSequence.incrementAndGet()
        // Speaking over Dani interrupts her.
        if (isSpeaking || playing) stopPlayback(app)
        listenDeadline = now + LISTEN_WINDOW_MS
        thinkingSince = 0L
        VoiceStateStore.updateState(StateReducer4.startListening)
        startRecording(app)
        // A short tick tells the user the phone listens now.
        ioExecutor.execute(BackgroundWorker(app, 4))
        ioExecutor.execute(WakeRefreshTask(app, gen))
        handler.removeCallbacks(listenTicker)
        handler.post(listenTicker)
        refreshNotification(app)
    }

    /** The assistant overlay's microphone row. */
    fun isVoiceServiceConnected(): Boolean = DaniVoiceService.activeService != null

    fun startVoiceCapture() {
        appContext?.let { wakeNow(it) }
    }

    /** The computer has the question: stop listening, wait for the answer, upload staged media. */
    private fun onQuestionHeard(ctx: Context, transcript: String) {
        listenDeadline = 0L
        handler.removeCallbacks(listenTicker)
        stopRecording(false)
        val now = SystemClock.elapsedRealtime()
        thinkingSince = now
        statusHoldUntil = now + 2000L
        voiceTaskPending = true
        followUpActive = true
        VoiceStateStore.updateState(StateReducer2(transcript, 1))
        sendPendingMedia(ctx, transcript, withVoice = true)
    }

    /** Ends the listening window and tells the computer to [sleep] (keep the wake word) or stop. */
    fun stopListening(sleep: Boolean) {
        listenDeadline = 0L
        handler.removeCallbacks(listenTicker)
        val app = appContext ?: return
        ioExecutor.execute(VoiceActionTask(app, wakeSequence.get(), sleep))
        VoiceStateStore.updateState(StateReducer4.idleIfQuietFirst)
    }

    /** Starts the follow-up window after a spoken reply, unless a typed message asked for quiet. */
    private fun startFollowUp(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        if (!followUpActive || now < suppressUntilMs) {
            followUpActive = false
            return
        }
        listenDeadline = now + FOLLOW_UP_WINDOW_MS
        VoiceStateStore.updateState(StateReducer4.awakeListening)
        startRecording(ctx)
        handler.removeCallbacks(listenTicker)
        handler.post(listenTicker)
    }

    /** The microphone is granted a foreground type now: a wake waiting for it starts recording. */
    @JvmStatic
    fun onMicPromoted() {
        val app = appContext ?: return
        if (listenDeadline > 0L && !recording) startRecording(app)
    }

    /** Streams 16 kHz mono PCM in 100 ms chunks over the live link until [stopRecording]. */
    private fun startRecording(ctx: Context) {
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        if (recording) return
        recording = true
        webSocket.startConnectThread(ctx)
        val gen = recordGeneration.incrementAndGet()
        Thread({
            var rec: AudioRecord? = null
            try {
                val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                @Suppress("MissingPermission")
                rec = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, CHUNK_SAMPLES * 4))
                rec.startRecording()
                val buf = ShortArray(CHUNK_SAMPLES)
                while (recording && recordGeneration.get() == gen) {
                    val started = SystemClock.elapsedRealtime()
                    val n = rec.read(buf, 0, buf.size)
                    if (n < 0) break
                    if (n > 0) webSocket.sendPcm(buf, n)
                    // A source that answers at once (no real microphone) is held to real time.
                    val due = n * 1000L / SAMPLE_RATE - (SystemClock.elapsedRealtime() - started)
                    if (due > 5) Thread.sleep(due)
                }
            } catch (_: Throwable) {
            } finally {
                runCatching { rec?.stop() }
                runCatching { rec?.release() }
                if (recordGeneration.get() == gen) recording = false
            }
        }, "CysaRel-Mic").apply { isDaemon = true }.start()
    }

    /**
     * Stops the microphone stream. [release] also drops a wake that is still waiting for the
     * microphone (the service's foreground type).
     */
    fun stopRecording(release: Boolean) {
        if (release) busyUntil = 0L
        if (!recording) return
        recording = false
        recordGeneration.incrementAndGet()
    }

    /**
     * Back to waiting for the wake word (which the computer hears for the phone): no microphone
     * stays open and the snapshot leaves the awake state.
     */
    fun restartWakeWord() {
        if (isAwake()) return
        stopRecording(false)
        VoiceStateStore.updateState(StateReducer4.idleIfQuietSecond)
    }

    fun startWakeService(ctx: Context) {
        VoiceActions.startBackgroundService(ctx)
    }

    /** Works out whether the wake word may listen, and shows why not in the snapshot. */
    fun updatePowerState(screenOn: Boolean, powerSave: Boolean, batteryPct: Int, charging: Boolean) {
        val app = appContext
        val inCall = app != null && runCatching {
            val mode = (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).mode
            mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        }.getOrDefault(false)
        powerState = when {
            app == null || !PairingStore.isPassiveHotwordEnabled(app) -> PowerState.DISABLED_PASSIVE
            app.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED -> PowerState.NO_PERMISSION
            inCall -> PowerState.IN_CALL_YIELD
            !screenOn && !charging -> PowerState.SCREEN_OFF_HIBERNATE
            (powerSave || batteryPct in 0..14) && !charging -> PowerState.BATTERY_SAVER_PAUSED
            else -> PowerState.ACTIVE
        }
        VoiceStateStore.updateState(SnapshotPowerUpdate(
            powerState == PowerState.SCREEN_OFF_HIBERNATE, powerState == PowerState.BATTERY_SAVER_PAUSED))
    }

    /**
     * The voice service started or stopped: the session is loaded for it. The service's flags come
     * into the snapshot as it starts (StateTransform variant 7) and go as it stops (StateReducer4).
     */
    fun syncServiceState(ctx: Context) {
        ensureLoaded(ctx.applicationContext)
    }

    fun applyVoiceEnabled(ctx: Context, enabled: Boolean) {
        if (!enabled) {
            cancelSession()
            stopRecording(true)
        }
        syncServiceState(ctx)
    }

    fun syncPrefs(ctx: Context) {
        refreshNotification(ctx)
    }

    fun refreshNotification(ctx: Context?) {
        DaniVoiceService.activeService?.refreshNotificationIfNeeded()
    }

    /** Keeps (or ends) the voice session of the service after the screen that started it closed. */
    fun setTempSessionActive(ctx: Context, active: Boolean) {
        tempSessionActive = active
        if (!active) {
            if (tempSessionId > 0 && playbackId == tempSessionId) stopPlayback(ctx)
            tempSessionId = 0
        }
        refreshNotification(ctx)
        if (!active) DaniVoiceService.activeService?.checkTempSessionAutoStop()
    }

    fun resetTempSession(stopAudio: Boolean) {
        val id = tempSessionId
        tempSessionId = 0
        tempSessionActive = false
        if (stopAudio && id > 0) appContext?.let { stopPlayback(it) }
    }

    fun isTempSessionBusy(): Boolean = tempSessionActive && (speechRunning.get() || playing)

    fun withService(ctx: Context, task: Runnable) {
        handler.post(task)
    }

    // ── Speech playback ───────────────────────────────────────────────────────────────────────

    @Volatile var isSpeaking: Boolean = false
    /** The TTS id being spoken, copied into the snapshot when speaking starts. */
    @Volatile var ttsId: Int = 0
    /** Moves on at every stop; every speech item and report carries the value it started with. */
    val ttsGeneration = AtomicInteger(0)
    /** The batch of speech items that is playing; fetches and streams belong to one. */
    @Volatile private var speechBatch: Int = 0
    val speechRunning = AtomicBoolean(false)
    @Volatile var playing: Boolean = false
    @Volatile var paused: Boolean = false
    @Volatile var playbackId: Int = 0
    @Volatile var speechGeneration: Int = 0
    val currentGeneration: Int get() = ttsGeneration.get()
    /** The sample rate of the track that plays. */
    @Volatile var bufferMs: Int = 16000
    val lock = ReentrantLock()
    @Volatile var track: AudioTrack? = null
    val timestamp = AudioTimestamp()
    @Volatile var maxFrame: Int = 0
    @Volatile var offsetFrames: Int = 0
    @Volatile var startTime: Long = 0L
    @Volatile var totalKnown: Boolean = false
    @Volatile var totalFrames: Int = 1
    /** Declared duration in ms per TTS id, from the messages. */
    val frameMap: MutableMap<Int, Int> = ConcurrentHashMap()
    /** Fetched WAV audio by TTS id; at most 4. */
    val audioCache: MutableMap<Int, ByteArray> = Collections.synchronizedMap(LinkedHashMap())
    val pendingAudioKeys: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val activeConnections: MutableSet<AtomicReference<HttpURLConnection?>> = ConcurrentHashMap.newKeySet()
    /** The stream the live link feeds, while one plays. */
    val currentPlayback = AtomicReference<ChunkStream?>(null)
    val pendingTtsLock = Any()
    val pendingTtsIds = ArrayList<TtsPlayItem>()
    @Volatile private var pendingReply: ByteArray? = null

    fun canTick(speech: Int, current: Int): Boolean = speech == current

    fun isCurrent(ownerId: Int, generation: Int): Boolean =
        ownerId == speechBatch && generation == ttsGeneration.get()

    fun hasPendingSpeech(): Boolean = synchronized(pendingTtsLock) { pendingTtsIds.isNotEmpty() }

    /** New replies of the computer are spoken on the phone when "play on phone" is on. */
    private fun queueNewReplies(ctx: Context, json: JSONObject, messages: List<DaniMessage>?, history: Boolean) {
        messages?.forEach { m -> if (m.ttsDurationMs > 0) m.resolvedTtsIds().forEach { frameMap[it] = m.ttsDurationMs } }
        val ids = ArrayList<Int>()
        json.optJSONArray("recent_tts_ids")?.let { arr -> for (i in 0 until arr.length()) arr.optInt(i, 0).let { if (it > 0) ids += it } }
        messages?.forEach { m -> if (m.role != "user") ids += m.resolvedTtsIds() }
        // A full fetch starts the record over: ids of another computer, or of one that restarted
        // and counts again from 1, must not hide new replies.
        if (history) {
            seenTtsIds.clear()
            seenTtsIds.addAll(ids)
            return
        }
        val fresh = ids.distinct().filter { seenTtsIds.add(it) }
        if (fresh.isEmpty()) return
        DaniVoiceService.activeService?.let { svc -> handler.post { svc.showLockScreenChat() } }
        voiceTaskPending = false
        if (!PairingStore.isPlayOnPhone(ctx)) {
            followUpActive = false
            return
        }
        sendTtsSegments(ctx, fresh.map { TtsPlayItem(it, false, null) }, isManualUserAction = false)
    }

    /**
     * Queues TTS items for the phone. A manual replay stops what plays and becomes the temporary
     * session, which a second tap on the same message ends.
     */
    fun sendTtsSegments(ctx: Context, items: List<TtsPlayItem>, isManualUserAction: Boolean) {
        if (items.isEmpty()) return
        val app = ctx.applicationContext
        appContext = app
        if (isManualUserAction) {
            stopPlayback(app)
            tempSessionActive = true
            tempSessionId = items.first().ttsId
        }
        synchronized(pendingTtsLock) { pendingTtsIds.addAll(items) }
        startSpeech(app)
    }

    /**
     * A reply the computer streams over the live link: its chunks play as they come. It belongs
     * to the batch that plays it (the running one, else the next) and takes the link's chunks
     * from now on, so none that come before its turn are lost.
     */
    private fun startStream(ctx: Context, ttsId: Int, sampleRate: Int) {
        val stream = ChunkStream(if (speechRunning.get()) speechBatch else speechBatch + 1, ttsGeneration.get(), sampleRate)
        synchronized(pendingTtsLock) { pendingTtsIds.add(TtsPlayItem(ttsId, true, stream)) }
        currentPlayback.set(stream)
        startSpeech(ctx.applicationContext)
    }

    /** The stream ends; an empty chunk wakes its reader if it waits for the next one. */
    private fun finishStream(stream: ChunkStream? = currentPlayback.get()) {
        stream ?: return
        stream.finished = true
        stream.queue.offer(ByteArray(0))
    }

    private fun startSpeech(app: Context) {
        if (!speechRunning.compareAndSet(false, true)) return
        val batch = ++speechBatch
        val gen = ttsGeneration.get()
        speechExecutor.execute { runSpeech(app, batch, gen) }
    }

    private fun runSpeech(app: Context, batch: Int, gen: Int) {
        var spoke = false
        try {
            while (true) {
                val item = synchronized(pendingTtsLock) { if (pendingTtsIds.isEmpty()) null else pendingTtsIds.removeAt(0) } ?: break
                if (!isCurrent(batch, gen)) break
                if (!spoke) {
                    spoke = true
                    beginSpeaking(app, item.ttsId, gen)
                }
                // The next fetched item loads while this one plays.
                synchronized(pendingTtsLock) { pendingTtsIds.firstOrNull() }?.let { next ->
                    if (next.stream == null && !audioCache.containsKey(next.ttsId) && pendingAudioKeys.add(next.ttsId)) {
                        ioExecutor.execute(TtsFetchTask(batch, gen, app, next.ttsId))
                    }
                }
                playItem(app, item, batch, gen)
            }
        } finally {
            speechRunning.set(false)
            if (spoke && ttsGeneration.get() == gen) endSpeaking(app, gen)
            // Items queued while the last one finished start a new batch.
            if (hasPendingSpeech() && ttsGeneration.get() == gen) startSpeech(app)
        }
    }

    private fun beginSpeaking(app: Context, id: Int, gen: Int) {
        ttsId = id
        isSpeaking = true
        voiceTaskPending = false
        requestFocus(app)
        VoiceStateStore.updateState(StateReducer4.startSpeaking)
        ioExecutor.execute(TtsStatePoster(true, gen, app, id))
        refreshNotification(app)
    }

    private fun endSpeaking(app: Context, gen: Int) {
        val id = ttsId
        isSpeaking = false
        ttsId = 0
        VoiceStateStore.updateState(StateReducer4.stopSpeaking)
        // No follow-up question is awaited: the assistant goes quiet.
        if (!followUpActive) VoiceStateStore.updateState(StateReducer4.idleIfQuietSecond)
        ioExecutor.execute(TtsStatePoster(false, gen, app, id))
        abandonFocus(app)
        if (tempSessionActive && tempSessionId > 0) resetTempSession(false)
        refreshNotification(app)
        DaniVoiceService.activeService?.checkTempSessionAutoStop()
        val followUp = Runnable { if (pendingFollowUp != null) { pendingFollowUp = null; startFollowUp(app) } }
        pendingFollowUp = followUp
        handler.postDelayed(followUp, 300L)
    }

    /** Plays one item: a stream from the live link, or WAV audio fetched from the computer. */
    private fun playItem(app: Context, item: TtsPlayItem, batch: Int, gen: Int): StreamPlaybackOutcome {
        val stream = item.stream
        if (stream != null) {
            stream.ownerId = batch
            try {
                val reader = ChunkQueueReader(batch, stream.generation, Ref.ObjectRef(), Ref.IntRef(), stream, Ref.BooleanRef())
                return playPcm(reader, stream.sampleRate, 1, item.ttsId, gen, -1)
            } finally {
                currentPlayback.compareAndSet(stream, null)
            }
        }
        val wav = audioCache[item.ttsId] ?: run {
            TtsFetchTask(batch, gen, app, item.ttsId).run()
            audioCache[item.ttsId]
        } ?: return StreamPlaybackOutcome(false, 0, bufferMs)
        val fmt = wavFormat(wav) ?: return StreamPlaybackOutcome(false, 0, bufferMs)
        val input = wav.inputStream(fmt[2], fmt[3])
        return playPcm({ b, o, l -> input.read(b, o, l) }, fmt[0], fmt[1], item.ttsId, gen, fmt[3] / (2 * fmt[1]))
    }

    /** [sampleRate, channels, data offset, data length] of 16-bit PCM WAV audio, or null. */
    private fun wavFormat(wav: ByteArray): IntArray? {
        fun le(at: Int, n: Int): Int { var v = 0; for (i in n - 1 downTo 0) v = (v shl 8) or (wav[at + i].toInt() and 0xff); return v }
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        var pos = 12
        var rate = 0
        var channels = 1
        while (pos + 8 <= wav.size) {
            val id = String(wav, pos, 4, Charsets.US_ASCII)
            val len = le(pos + 4, 4)
            if (id == "fmt ") {
                channels = le(pos + 10, 2).coerceIn(1, 2)
                rate = le(pos + 12, 4)
            } else if (id == "data" && rate > 0) {
                return intArrayOf(rate, channels, pos + 8, minOf(len, wav.size - pos - 8))
            }
            pos += 8 + len + (len and 1)
        }
        return null
    }

    /**
     * Writes 16-bit PCM from [reader] to a new track while the generation holds, pausing while
     * audio focus is lost for a moment, then waits for the track to play out. [knownFrames] is
     * the length when known, else -1.
     */
    private fun playPcm(reader: (ByteArray, Int, Int) -> Int, sampleRate: Int, channels: Int, id: Int, gen: Int, knownFrames: Int): StreamPlaybackOutcome {
        val rate = sampleRate.coerceAtLeast(8000)
        val channelMask = if (channels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val out = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(rate).setChannelMask(channelMask)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(minBuf * 2).setTransferMode(AudioTrack.MODE_STREAM).build()
        lock.withLock {
            track = out
            playbackId = id
            speechGeneration = gen
            bufferMs = rate
            maxFrame = 0
            offsetFrames = 0
            totalKnown = knownFrames > 0
            totalFrames = if (knownFrames > 0) knownFrames else (frameMap[id] ?: 0).let { ms -> maxOf(1, (ms.toLong() * rate / 1000L).toInt()) }
            startTime = SystemClock.elapsedRealtime()
        }
        playing = true
        var written = 0
        var completed = true
        val playStart = System.nanoTime()
        try {
            out.play()
            handler.post(PlaybackTicker(1))
            val buf = ByteArray(minBuf)
            while (true) {
                if (ttsGeneration.get() != gen) { completed = false; break }
                if (!hasAudioFocus && !abandonedFocus && focusRequest != null) {
                    // A short loss of focus (a call, a notification) holds the speech.
                    if (!paused) { paused = true; wasPlaying = true; pendingResume = true; runCatching { out.pause() } }
                    Thread.sleep(50)
                    continue
                }
                if (paused) { paused = false; pendingResume = false; runCatching { out.play() } }
                if (abandonedFocus) { completed = false; break }
                val n = reader(buf, 0, buf.size)
                if (n < 0) break
                if (n == 0) continue
                var off = 0
                while (off < n && ttsGeneration.get() == gen) {
                    val w = out.write(buf, off, n - off)
                    if (w <= 0) break
                    off += w
                }
                written += off
            }
            // The track plays out what it holds: at least the audio's length, at most 300 ms more
            // while the head has not reached the end.
            val frames = written / (2 * channels)
            val playedAt = playStart + frames * 1_000_000_000L / rate
            while (completed && ttsGeneration.get() == gen && System.nanoTime() < playedAt + 300_000_000L) {
                if (System.nanoTime() >= playedAt && out.playbackHeadPosition >= frames) break
                Thread.sleep(30)
            }
        } catch (_: Throwable) {
            completed = false
        } finally {
            playing = false
            paused = false
            lock.withLock {
                runCatching { out.stop() }
                runCatching { out.release() }
                if (track === out) track = null
            }
            StateBroadcaster.notifyListeners(0, 0f, false)
        }
        return StreamPlaybackOutcome(completed, written, rate)
    }

    /** Stops what plays and drops what waits: newer items and reports win. */
    fun stopPlayback(ctx: Context) {
        val gen = ttsGeneration.incrementAndGet()
        synchronized(pendingTtsLock) { pendingTtsIds.clear() }
        finishStream(currentPlayback.getAndSet(null))
        for (ref in activeConnections) ref.getAndSet(null)?.let { c -> ioExecutor.execute { runCatching { c.disconnect() } } }
        lock.withLock { runCatching { track?.pause(); track?.flush() } }
        pendingFollowUp = null
        if (isSpeaking) {
            val id = ttsId
            isSpeaking = false
            ttsId = 0
            VoiceStateStore.updateState(StateReducer4.stopSpeaking)
            if (!isAwake()) VoiceStateStore.updateState(StateReducer4.idleIfQuietSecond)
            ioExecutor.execute(TtsStatePoster(false, gen, ctx.applicationContext, id))
            abandonFocus(ctx.applicationContext)
        }
    }

    /** The assist card's reply audio, kept until the card shows it. */
    fun pendingReplyAudio(): ByteArray? = pendingReply

    fun clearPendingReplyAudio() {
        pendingReply = null
    }

    /**
     * Plays WAV clips the card already holds, in order. Clips without a TTS id in [ttsIds] play
     * under negative ids, which no message highlights.
     */
    fun playReplyAudio(ctx: Context, clips: List<ByteArray>, text: String, ttsIds: List<Int>) {
        val items = clips.mapIndexed { i, clip ->
            val id = ttsIds.getOrNull(i) ?: -(i + 1)
            audioCache[id] = clip
            TtsPlayItem(id, false, null)
        }
        sendTtsSegments(ctx, items, isManualUserAction = true)
    }

    // ── Audio focus ───────────────────────────────────────────────────────────────────────────

    val focusLock = Any()
    @Volatile var hasAudioFocus: Boolean = false
    @Volatile var abandonedFocus: Boolean = false
    @Volatile var focusRequest: AudioFocusRequest? = null
    @Volatile var pendingResume: Boolean = false
    @Volatile var wasPlaying: Boolean = false
    @Volatile var resumeOnFocus: Boolean = true
    private val focusListener = AudioFocusListener()

    private fun requestFocus(app: Context) {
        synchronized(focusLock) {
            abandonedFocus = false
            runCatching {
                val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val req = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setOnAudioFocusChangeListener(focusListener, handler).build().also { focusRequest = it }
                hasAudioFocus = am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            }
        }
    }

    private fun abandonFocus(app: Context) {
        synchronized(focusLock) {
            runCatching { focusRequest?.let { (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) } }
            hasAudioFocus = false
            wasPlaying = false
            pendingResume = false
        }
    }

    /** Focus came back while nothing plays: what was left in the queue plays now. */
    fun resumeSession(ctx: Context, manual: Boolean) {
        abandonedFocus = false
        if (hasPendingSpeech()) startSpeech(ctx.applicationContext)
    }

    // ── Settings the UI changes ───────────────────────────────────────────────────────────────

    @Volatile var lastPlayOnPcMs: Long = 0L
    @Volatile var lastPlayOnPhoneMs: Long = 0L
    @Volatile var lastPassiveHotwordMs: Long = 0L
    @Volatile var lastNarrateMs: Long = 0L
    @Volatile var lastModeChangeMs: Long = 0L
    @Volatile var lastThemeChangeMs: Long = 0L
    @Volatile var lastVoiceChangeMs: Long = 0L
    @Volatile var languageChangedAt: Long = 0L
    @Volatile var lastTheme: String = "light"
    @Volatile var language: String = ""

    /** Sends a changed setting to the computer off the calling thread. */
    fun executeSetting(ctx: Context, block: () -> Unit) {
        ioExecutor.execute(ThunkRunnable(block, 0))
    }

    /**
     * How far the video being re-encoded for upload [key] is, in steps 1..5 (ProgressPoller): it
     * fills the first percents of that upload's ring, which the sending itself then carries on.
     */
    fun saveLevel(level: Int, key: String) {
        VoiceStateStore.updateState(StateTransform2(key, level, 1))
    }
}

/** Lets queued speech items be read as `val (ttsId) = item`. */
operator fun TtsPlayItem.component1(): Int = ttsId
