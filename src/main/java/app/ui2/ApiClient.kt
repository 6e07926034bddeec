package app.ui2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the agent on the paired computer. Every call goes to a base URL from
 * [PairingStore] and carries the pairing token in X-Dani-Token. Callers read failures from the
 * answer itself: a transport failure comes back as {ok:false, network_error:true}, an error page
 * that is not JSON as {ok:false, http_code}.
 */
object ApiClient {
    /** The base that last answered (the live link or a fallback request); first in [baseUrls]. */
    @Volatile
    var activeBaseUrl: String? = null

    // LAN host probe cache for the update download; TaskRunnable trusts it for 25 s.
    @Volatile
    var cachedHost: String? = null

    @Volatile
    var cachedHostTime: Long = 0L

    // Open connections, so reset() can cut a long poll still waiting on the previous computer.
    private val openConnections = ConcurrentHashMap.newKeySet<HttpURLConnection>()

    /** Drops what belongs to the previous pairing: the base URL, the host probe and open calls. */
    @JvmStatic
    fun reset() {
        activeBaseUrl = null
        cachedHost = null
        cachedHostTime = 0L
        for (connection in openConnections.toList()) {
            try {
                connection.disconnect()
            } catch (_: Throwable) {
            }
        }
        openConnections.clear()
    }

    /**
     * Candidate bases in the order TaskRunnable's download shows: the one that answered last, the
     * LAN address while on Wi-Fi, then primary, Tailscale, external, direct and WAN. Empty while
     * unpaired.
     */
    @JvmStatic
    fun baseUrls(context: Context): List<String> {
        if (!PairingStore.isPaired(context)) return emptyList()
        val paired = listOf(
            PairingStore.getPrimaryUrl(context),
            PairingStore.getDiscoveredTsUrl(context),
            PairingStore.getDiscoveredExtUrl(context),
            PairingStore.getDiscoveredDirectUrl(context),
            PairingStore.getDiscoveredWanUrl(context),
        )
        val lan = PairingStore.getDiscoveredLanUrl(context)
        val out = LinkedHashSet<String>()
        val active = activeBaseUrl?.trim()?.trimEnd('/').orEmpty()
        if (active.isNotEmpty() && (active == lan || active in paired)) out.add(active)
        if (lan.isNotEmpty() && isOnWifi(context)) out.add(lan)
        for (url in paired) {
            if (url.isNotEmpty()) out.add(url)
        }
        return out.toList()
    }

    /** The base a single request goes to, "" while unpaired. */
    @JvmStatic
    fun getServerBase(context: Context): String = baseUrls(context).firstOrNull().orEmpty()

    /**
     * One call to the current base. [auth] sends the pairing token; [cancelRef] receives the
     * connection so another thread can cut it.
     */
    @JvmStatic
    @JvmOverloads
    fun request(
        context: Context,
        method: String,
        path: String,
        body: JSONObject?,
        auth: Boolean = true,
        connectTimeoutMs: Int = 5000,
        readTimeoutMs: Int = 15000,
        headers: Map<String, String>? = null,
        cancelRef: AtomicReference<HttpURLConnection?>? = null,
    ): JSONObject {
        val base = getServerBase(context)
        if (base.isEmpty()) return networkError("not_paired")
        return exchange(context, base, method, path, body, auth, connectTimeoutMs, readTimeoutMs, headers, cancelRef)
    }

    /**
     * Tries every base in [baseUrls] order until one answers, and remembers it. Used for the
     * account and licence calls, which must reach the computer wherever the phone is.
     */
    @JvmStatic
    @JvmOverloads
    fun requestWithFallback(
        context: Context,
        method: String,
        path: String,
        body: JSONObject?,
        auth: Boolean = true,
        connectTimeoutMs: Int = 5000,
        readTimeoutMs: Int = 15000,
    ): JSONObject {
        var last = networkError("not_paired")
        for (base in baseUrls(context)) {
            last = exchange(context, base, method, path, body, auth, connectTimeoutMs, readTimeoutMs, null, null)
            if (!last.optBoolean("network_error", false)) {
                activeBaseUrl = base
                return last
            }
        }
        return last
    }

    /** Reachability and version of the computer; null when no base answered. */
    @JvmStatic
    fun pingServer(context: Context): JSONObject? =
        requestWithFallback(context, "GET", "/api/ping", null, true, 3500, 5000)
            .takeUnless { it.optBoolean("network_error", false) }

    /** Whether anything answers HTTP at [base] within [timeoutMs]; call off the main thread. */
    @JvmStatic
    @JvmOverloads
    fun pingHost(base: String, token: String? = null, timeoutMs: Int = 1500): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(base.trim().trimEnd('/') + "/api/ping").openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                if (!token.isNullOrEmpty()) setRequestProperty("X-Dani-Token", token)
            }
            // Any status, even 401, means the host is there.
            connection.responseCode > 0
        } catch (_: Throwable) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    /** Long poll for conversation events after [afterSeq]; null on failure (the caller backs off). */
    @JvmStatic
    fun pollEvents(context: Context, afterSeq: Int, waitSec: Int, cid: String, clientId: String?): JSONObject? {
        val query = "/api/dani/poll?after=$afterSeq&wait=$waitSec&cid=${encode(cid)}" +
            if (clientId.isNullOrEmpty()) "" else "&client_id=${encode(clientId)}"
        // The read timeout outlasts the server's wait.
        return request(context, "GET", query, null, true, 5500, waitSec * 1000 + 10000)
            .takeIf { it.optBoolean("ok", false) }
    }

    /** The whole state of one conversation at once (a poll that does not wait). */
    @JvmStatic
    fun pollState(context: Context, afterSeq: Int, waitSec: Int, cid: String, clientId: String?): JSONObject? =
        pollEvents(context, afterSeq, waitSec, cid, clientId)

    /** Wakes, sleeps or stops the voice session on the computer; answers with a snapshot. */
    @JvmStatic
    fun sendWake(context: Context, command: String, playOnPc: Boolean): JSONObject? =
        request(context, "POST", "/api/dani/command", JSONObject().put("command", command).put("play_on_pc", playOnPc))
            .takeIf { it.optBoolean("ok", false) }

    /** Stops the running work of [scope] ("dani", "ag" or "all"); answers with the new state. */
    @JvmStatic
    fun cancelRequest(context: Context, scope: String, cid: String, reason: String): JSONObject? =
        request(
            context, "POST", "/api/dani/cancel",
            JSONObject().put("scope", scope).put("cid", cid).put("reason", reason),
        ).takeIf { it.optBoolean("ok", false) }

    /** Stores the pinned list [ids] on the computer, with [cid] just (un)pinned. */
    @JvmStatic
    fun setPinnedConversations(context: Context, ids: List<String>, cid: String, pinned: Boolean): JSONObject =
        request(
            context, "POST", "/api/dani/conversations/pin",
            JSONObject().put("pinned_cids", JSONArray(ids)).put("cid", cid).put("pinned", pinned),
        )

    /** Sends photos (JPEG bytes) as one message; [extra] keys are added to the message meta. */
    @JvmStatic
    fun postImages(
        context: Context,
        images: List<*>,
        caption: String,
        extra: JSONObject?,
        playOnPc: Boolean,
        quote: DaniQuotedReply?,
        cid: String,
        canceller: ConnectionCanceller,
        progress: (Int) -> Unit,
    ): JSONObject? {
        val meta = uploadMeta(context, caption, extra, quote, cid).put("play_on_pc", playOnPc)
        val parts = images.filterIsInstance<ByteArray>().mapIndexed { index, bytes ->
            Part("image", "photo_${index + 1}.jpg", "image/jpeg", bytes, null)
        }
        return upload(context, "/api/dani/upload_images", meta, parts, canceller, MonotonicEmitAdapter(canceller, counter(), progress, 0))
    }

    /** Sends one file with [text] as its message. */
    @JvmStatic
    fun uploadFile(
        context: Context,
        file: File,
        name: String,
        mime: String,
        text: String,
        extra: JSONObject?,
        playOnPc: Boolean,
        quote: DaniQuotedReply?,
        cid: String,
        canceller: ConnectionCanceller,
        progress: (Int) -> Unit,
    ): JSONObject? {
        val meta = uploadMeta(context, text, extra, quote, cid)
            .put("play_on_pc", playOnPc).put("name", name).put("mime", mime)
        val parts = listOf(Part("file", name, mime, null, file))
        return upload(context, "/api/dani/upload_file", meta, parts, canceller, MonotonicEmitAdapter(canceller, counter(), progress, 0))
    }

    /**
     * Sends a video with its thumbnail as one stream session. While it runs the canceller holds
     * the host, token and session id, so a cancel can tell the computer to drop the session.
     */
    @JvmStatic
    fun uploadVideo(
        context: Context,
        file: File,
        mime: String,
        thumb: ByteArray?,
        caption: String,
        extra: JSONObject?,
        onWifi: Boolean,
        quote: DaniQuotedReply?,
        cid: String,
        canceller: ConnectionCanceller,
        progress: (Int) -> Unit,
    ): JSONObject? {
        val base = getServerBase(context)
        if (base.isEmpty()) return null
        val sessionId = UUID.randomUUID().toString()
        canceller.token = PairingStore.getAuthToken(context)
        canceller.sessionId = sessionId
        canceller.host = base
        val meta = uploadMeta(context, caption, extra, quote, cid)
            .put("session_id", sessionId).put("mime", mime).put("on_wifi", onWifi)
        val parts = ArrayList<Part>()
        if (thumb != null) parts.add(Part("thumb", "thumb.jpg", "image/jpeg", thumb, null))
        parts.add(Part("video", file.name, mime, null, file))
        return try {
            upload(context, "/api/dani/upload_video", meta, parts, canceller, MonotonicEmitAdapter(canceller, counter(), progress, 2))
        } finally {
            // Past this point there is no session left to abort.
            canceller.host = ""
        }
    }

    /** Best-effort POST of an upload session id to [path] on [base] (e.g. the video abort). */
    @JvmStatic
    fun sendUploadRequest(base: String, token: String, uploadId: String?, path: String?) {
        var connection: HttpURLConnection? = null
        try {
            val body = JSONObject().put("session_id", uploadId.orEmpty()).toString().toByteArray(Charsets.UTF_8)
            connection = open(base, path ?: return, "POST", token, 3000, 5000, null)
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            connection.responseCode
        } catch (_: Throwable) {
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Streams GET [path] (an image, video or file the computer holds for a message) into [out].
     * [connRef] holds the connection while it runs, so a closed viewer can cut it; [progress] gets
     * 0..100 as the body arrives, when its length is known. False when nothing usable came.
     */
    @JvmStatic
    fun download(
        context: Context,
        path: String,
        out: OutputStream,
        connRef: Ref.ObjectRef<HttpURLConnection?>? = null,
        progress: ((Int) -> Any?)? = null,
    ): Boolean {
        val base = getServerBase(context)
        if (base.isEmpty()) return false
        var connection: HttpURLConnection? = null
        return try {
            connection = open(base, path, "GET", PairingStore.getAuthToken(context), 5000, 30000, null)
            openConnections.add(connection)
            connRef?.element = connection
            if (connection.responseCode !in 200..299) return false
            val total = connection.contentLengthLong
            var done = 0L
            var shown = -1
            connection.inputStream.use { input ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    // One report per whole percent.
                    val pct = if (total > 0L) (done * 100 / total).toInt().coerceIn(0, 100) else -1
                    if (progress != null && pct > shown) {
                        shown = pct
                        progress(pct)
                    }
                }
            }
            done > 0L
        } catch (_: Throwable) {
            false
        } finally {
            if (connection != null) {
                openConnections.remove(connection)
                if (connRef?.element === connection) connRef.element = null
                connection.disconnect()
            }
        }
    }

    /** Reply audio for [ttsId]; the connection is exposed through [connRef] so it can be cut. */
    @JvmStatic
    fun fetchTts(context: Context, ttsId: Int, connRef: AtomicReference<HttpURLConnection?>): ByteArray? {
        val base = getServerBase(context)
        if (base.isEmpty()) return null
        var connection: HttpURLConnection? = null
        return try {
            connection = open(base, "/api/dani/tts?id=$ttsId", "GET", PairingStore.getAuthToken(context), 5000, 20000, null)
            connRef.set(connection)
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.use { readBytesCapped(it, MAX_BODY) }
        } catch (_: Throwable) {
            null
        } finally {
            connRef.compareAndSet(connection, null)
            connection?.disconnect()
        }
    }

    /** Forgets [pcId] in the account on the computer side; 404 means it is already unknown. */
    @JvmStatic
    fun removePc(context: Context, pcId: String): JSONObject =
        requestWithFallback(
            context, "POST", "/api/account/remove_pc",
            accountBody(context).put("pc_id", pcId),
        )

    /**
     * Registers this phone with the computer; [locked] non-null also switches Device Lock. The
     * answer carries the tier and lock state, which are stored when ok.
     */
    @JvmStatic
    fun registerDevice(context: Context, locked: Boolean?): JSONObject {
        val body = accountBody(context).put("platform", "android")
        if (locked != null) body.put("device_locked", locked)
        val resp = request(context, "POST", "/api/devices/register", body)
        if (resp.optBoolean("ok", false)) PairingStore.applyRemoteSettings(context, resp)
        return resp
    }

    /** Refreshes tier, limits, linked computers and the account from the computer. */
    @JvmStatic
    fun syncAccount(context: Context): JSONObject {
        val resp = requestWithFallback(context, "POST", "/api/account/sync", accountBody(context))
        if (resp.optBoolean("ok", false)) PairingStore.applyRemoteSettings(context, resp)
        return resp
    }

    @JvmStatic
    fun syncAccountQuietly(context: Context) {
        try {
            syncAccount(context)
        } catch (_: Throwable) {
        }
    }

    /**
     * Stores the account of a sign-in or registration answer: session, email, name and tier,
     * then (with [applySettings]) the limits and linked computers it carries.
     */
    @JvmStatic
    @JvmOverloads
    fun saveAccount(context: Context, resp: JSONObject, email: String, displayName: String = "", applySettings: Boolean = true) {
        val account = resp.optJSONObject("account")
        val session = account?.optString("session_token", "")?.trim().orEmpty()
            .ifEmpty { resp.optString("session_token", "").trim() }
        val name = account?.optString("display_name", "")?.trim().orEmpty()
            .ifEmpty { displayName.trim() }.ifEmpty { PairingStore.getAccountDisplayName(context) }
        val tier = resp.optString("tier", "").trim()
            .ifEmpty { resp.optJSONObject("tier_info")?.optString("tier", "")?.trim().orEmpty() }
        PairingStore.saveAccount(context, account?.optString("email", "")?.trim().orEmpty().ifEmpty { email }, name, session, tier)
        if (applySettings) PairingStore.applyRemoteSettings(context, resp)
    }

    /** The Google sign-in exchange's answer: same fields as a password sign-in. */
    @JvmStatic
    fun storeSession(context: Context, resp: JSONObject) {
        saveAccount(context, resp, resp.optJSONObject("account")?.optString("email", "").orEmpty())
    }

    /**
     * Sends phone settings to the computer; null slots are left out. Slots, in order: voice
     * enabled, play on PC, chat mode (dani/ide), passive hotword, narrate IDE tasks, play on phone,
     * theme, language.
     */
    @JvmStatic
    @JvmOverloads
    fun saveSettings(
        context: Context,
        voiceEnabled: Boolean? = null,
        playOnPc: Boolean? = null,
        chatMode: String? = null,
        passiveHotword: Boolean? = null,
        narrateIdeTasks: Boolean? = null,
        playOnPhone: Boolean? = null,
        theme: String? = null,
        lang: String? = null,
    ): JSONObject {
        val body = JSONObject().put("action", "set_settings")
        val values = listOf(
            "voice_enabled" to voiceEnabled, "play_on_pc" to playOnPc, "target_mode" to chatMode,
            "passive_hotword_v2" to passiveHotword, "narrate_ide_tasks" to narrateIdeTasks,
            "play_on_phone" to playOnPhone, "theme" to theme, "lang" to lang,
        )
        for ((key, value) in values) {
            if (value != null) body.put(key, value)
        }
        return request(context, "POST", "/api/dani/settings", body, true, 5000, 10000)
    }

    /**
     * Stores the AI-brain settings the computer confirmed (source, provider, model, whether a key
     * is set). [markModified] also stamps them as changed locally.
     */
    @JvmStatic
    fun applyRemoteConfig(context: Context, resp: JSONObject, markModified: Boolean) {
        val settings = resp.optJSONObject("settings") ?: resp
        if (settings.has("dani_brain_source")) PairingStore.setBrainSource(context, settings.optString("dani_brain_source"))
        if (settings.has("dani_api_provider")) PairingStore.setDaniApiProvider(context, settings.optString("dani_api_provider"))
        if (settings.has("dani_api_model")) PairingStore.setDaniApiModel(context, settings.optString("dani_api_model"))
        if (settings.has("dani_api_key_set")) {
            PairingStore.getPrefs(context).edit()
                .putBoolean("dani_api_key_set_remote", settings.optBoolean("dani_api_key_set", false)).apply()
        }
        if (markModified) PairingStore.touchBrainConfigModified(context)
    }

    /** Rows of the conversation list answer. */
    @JvmStatic
    fun parseConversations(json: JSONObject): List<DaniConversationItem> {
        val arr = json.optJSONArray("conversations") ?: return emptyList()
        val out = ArrayList<DaniConversationItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val cid = o.optString("cid", "").trim()
            if (cid.isEmpty()) continue
            out += DaniConversationItem(
                cid,
                o.optString("title", "").trim(),
                o.optString("preview", "").trim(),
                o.optString("workspace", "").trim(),
                o.optDouble("updated_ts", 0.0),
                o.optInt("step_count", 0),
                o.optBoolean("running", false),
                o.optString("task_text", "").trim(),
                o.optInt("subagent_count", 0),
                o.optInt("unread_count", 0).coerceAtLeast(0),
                o.optBoolean("pinned", false),
                o.optBoolean("is_active", false),
            )
        }
        return out
    }

    /** The server's pinned ids, or null when the answer has no pinned_cids. */
    @JvmStatic
    fun pinnedCids(json: JSONObject): List<String>? {
        val arr = json.optJSONArray("pinned_cids") ?: return null
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val cid = arr.optString(i, "").trim()
            if (cid.isNotEmpty() && cid !in out) out.add(cid)
        }
        return out
    }

    /** Reads [input] to its end, keeping at most [max] bytes. */
    @JvmStatic
    fun readBytesCapped(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (out.size() < max) {
            val read = input.read(buffer, 0, minOf(buffer.size, max - out.size()))
            if (read < 0) break
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    @JvmStatic
    fun isOnWifi(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork)
        caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    } catch (_: Throwable) {
        false
    }

    /** Loopback, private (10/8, 172.16/12, 192.168/16), link-local or .local hosts. */
    @JvmStatic
    fun isLocalAddress(url: String): Boolean {
        val host = try {
            URI(url.trim()).host
        } catch (_: Throwable) {
            null
        }?.lowercase()?.trim('[', ']') ?: return false
        if (host == "localhost" || host.endsWith(".local") || host == "::1" || host.startsWith("fe80:")) return true
        val octets = host.split('.').map { it.toIntOrNull() ?: return false }
        if (octets.size != 4) return false
        return when (octets[0]) {
            10, 127 -> true
            172 -> octets[1] in 16..31
            192 -> octets[1] == 168
            169 -> octets[1] == 254
            else -> false
        }
    }

    /** Upload progress: emits only when [pct] passes what [counter] last emitted. */
    @JvmStatic
    fun reportProgressValue(target: Any, counter: Ref.IntRef, emitter: (Int) -> Unit, pct: Int) {
        val value = pct.coerceIn(0, 100)
        synchronized(target) {
            if (value <= counter.element) return
            counter.element = value
        }
        emitter(value)
    }

    /** As [reportProgressValue], held at 99 until the computer has taken the video in. */
    @JvmStatic
    fun reportVideoProgress(target: Any, counter: Ref.IntRef, emitter: (Int) -> Unit, pct: Int) =
        reportProgressValue(target, counter, emitter, pct.coerceAtMost(99))

    // ── Transport ─────────────────────────────────────────────────────────────

    private const val MAX_BODY = 16 * 1024 * 1024

    private class Part(val name: String, val fileName: String, val mime: String, val bytes: ByteArray?, val file: File?) {
        val length: Long get() = bytes?.size?.toLong() ?: file!!.length()
    }

    private fun counter() = Ref.IntRef().apply { element = -1 }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun networkError(reason: String): JSONObject =
        JSONObject().put("ok", false).put("network_error", true).put("error", reason)

    private fun accountBody(context: Context): JSONObject = JSONObject()
        .put("device_id", PairingStore.getPersistentDeviceId(context))
        .put("device_name", PairingStore.getDeviceName())
        .put("session_token", PairingStore.getAccountSessionToken(context))
        .put("pc_id", PairingStore.getPairedPcId(context))
        .put("pc_name", PairingStore.getPairedPcName(context))

    private fun uploadMeta(context: Context, text: String, extra: JSONObject?, quote: DaniQuotedReply?, cid: String): JSONObject {
        val meta = JSONObject().put("text", text).put("cid", cid)
            .put("target_mode", PairingStore.getChatTargetMode(context))
        if (quote != null) {
            meta.put("reply_to_id", quote.msgId).put("reply_to_sender", quote.senderName)
                .put("reply_to_text", quote.text).put("reply_to_is_ide", quote.isIde)
        }
        extra?.keys()?.forEach { meta.put(it, extra.get(it)) }
        return meta
    }

    private fun open(
        base: String, path: String, method: String, token: String?,
        connectTimeoutMs: Int, readTimeoutMs: Int, headers: Map<String, String>?,
    ): HttpURLConnection =
        (URL(base.trim().trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            useCaches = false
            setRequestProperty("Accept", "application/json")
            if (!token.isNullOrEmpty()) setRequestProperty("X-Dani-Token", token)
            headers?.forEach { (key, value) -> setRequestProperty(key, value) }
        }

    private fun exchange(
        context: Context, base: String, method: String, path: String, body: JSONObject?, auth: Boolean,
        connectTimeoutMs: Int, readTimeoutMs: Int, headers: Map<String, String>?,
        cancelRef: AtomicReference<HttpURLConnection?>?,
    ): JSONObject {
        var connection: HttpURLConnection? = null
        return try {
            val token = if (auth) PairingStore.getAuthToken(context) else null
            connection = open(base, path, method, token, connectTimeoutMs, readTimeoutMs, headers)
            openConnections.add(connection)
            cancelRef?.set(connection)
            if (body != null) {
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            readAnswer(connection)
        } catch (e: Throwable) {
            networkError(e.javaClass.simpleName)
        } finally {
            if (connection != null) {
                openConnections.remove(connection)
                cancelRef?.compareAndSet(connection, null)
                connection.disconnect()
            }
        }
    }

    /** A JSON body as it is (with http_code added on an error status); otherwise ok by status. */
    private fun readAnswer(connection: HttpURLConnection): JSONObject {
        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.use { String(readBytesCapped(it, MAX_BODY), Charsets.UTF_8) }.orEmpty().trim()
        val json = if (text.startsWith("{")) runCatching { JSONObject(text) }.getOrNull() else null
        return when {
            json != null -> json.apply { if (code !in 200..299 && !has("http_code")) put("http_code", code) }
            code in 200..299 -> JSONObject().put("ok", true)
            else -> JSONObject().put("ok", false).put("http_code", code)
        }
    }

    /**
     * multipart/form-data: a "meta" JSON part, then [parts] streamed with progress. The canceller
     * tracks the connection so a cancel cuts it; a cut or failed upload answers null.
     */
    private fun upload(
        context: Context, path: String, meta: JSONObject, parts: List<Part>,
        canceller: ConnectionCanceller, progress: (Any?) -> Unit,
    ): JSONObject? {
        val base = getServerBase(context)
        if (base.isEmpty() || canceller.cancelFlag().get()) return null
        val boundary = "----dani" + UUID.randomUUID().toString().replace("-", "")
        val heads = ArrayList<ByteArray>()
        heads.add(partHead(boundary, "meta", null, "application/json; charset=utf-8"))
        for (part in parts) heads.add(partHead(boundary, part.name, part.fileName, part.mime))
        val metaBytes = meta.toString().toByteArray(Charsets.UTF_8)
        val tail = "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
        val total = heads.sumOf { it.size.toLong() } + metaBytes.size + parts.sumOf { it.length } + tail.size
        var connection: HttpURLConnection? = null
        return try {
            connection = open(base, path, "POST", PairingStore.getAuthToken(context), 8000, 120000, null)
            canceller.trackConnection(connection)
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setFixedLengthStreamingMode(total)
            connection.outputStream.use { out ->
                var sent = 0L
                fun write(bytes: ByteArray, length: Int) {
                    out.write(bytes, 0, length)
                    sent += length
                    progress((sent * 100 / total).toInt())
                }
                write(heads[0], heads[0].size)
                write(metaBytes, metaBytes.size)
                parts.forEachIndexed { index, part ->
                    write(heads[index + 1], heads[index + 1].size)
                    if (part.bytes != null) writeChunks(part.bytes.inputStream(), ::write)
                    else part.file!!.inputStream().use { writeChunks(it, ::write) }
                }
                write(tail, tail.size)
            }
            if (canceller.cancelFlag().get()) null else readAnswer(connection)
        } catch (_: Throwable) {
            null
        } finally {
            canceller.untrackConnection(connection)
            connection?.disconnect()
        }
    }

    private fun writeChunks(input: InputStream, write: (ByteArray, Int) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            write(buffer, read)
        }
    }

    // Each part after the first starts on a fresh line; the CRLF closes the previous part's data.
    private fun partHead(boundary: String, name: String, fileName: String?, mime: String): ByteArray {
        val lead = if (name == "meta") "" else "\r\n"
        val file = if (fileName != null) "; filename=\"${fileName.replace("\"", "")}\"" else ""
        return ("$lead--$boundary\r\nContent-Disposition: form-data; name=\"$name\"$file\r\n" +
            "Content-Type: $mime\r\n\r\n").toByteArray(Charsets.UTF_8)
    }
}
