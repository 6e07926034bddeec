package app.ui2

import android.app.Application
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration

/** The session's own rules: the poll cursor, stale polls, the pin window and the chat caches. */
@RunWith(RobolectricTestRunner::class)
class AssistantSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val standIns = ArrayList<Process>()
    private val token = "session-test-token"

    @After
    fun tearDown() {
        AssistantSession.setSyncEnabled(app, false)
        standIns.forEach { it.destroy(); it.waitFor() }
        // The next test's loop must not share the process with this one's.
        waitFor(10, "poll loop to end") { Thread.getAllStackTraces().keys.none { it.name == "CysaRel-Poll" } }
    }

    /** Starts the stand-in of stubs/ on [port] and waits for its "ready" line. */
    private fun startStandIn(port: Int): String {
        val p = ProcessBuilder("python3", "stubs/dani_standin.py", port.toString(), "--token", token)
            .redirectErrorStream(true).start()
        standIns += p
        val out = p.inputStream.bufferedReader()
        while (true) {
            val line = out.readLine() ?: error("stand-in exited")
            if (line == "ready") break
        }
        Thread { out.readLines() }.apply { isDaemon = true }.start()
        return "http://127.0.0.1:$port"
    }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun pair(url: String) {
        PairingStore.getPrefs(app).edit().putString("primary_url", url).putString("auth_token", token).commit()
    }

    private fun call(url: String, method: String, path: String, body: JSONObject? = null): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Dani-Token", token)
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun waitFor(seconds: Int, what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun pollStartsOverWhenTheComputerSequenceGoesBack() {
        val port = freePort()
        val first = startStandIn(port)
        pair(first)
        val cid = call(first, "POST", "/api/dani/message", JSONObject().put("text", "one").put("cid", "new")).getString("cid")
        AssistantSession.openConversation(app, cid, "")
        for (text in listOf("two", "three")) call(first, "POST", "/api/dani/message", JSONObject().put("text", text).put("cid", cid))
        waitFor(10, "three replies") { call(first, "GET", "/__test/state").getJSONArray("conversations").getJSONObject(0).getJSONArray("messages").length() == 6 }
        val firstSeq = call(first, "GET", "/__test/state").getInt("seq")
        waitFor(10, "cursor at the first computer's sequence") { AssistantSession.lastSeq == firstSeq }

        // The computer restarts: its sequence begins again below the app's cursor.
        standIns.removeAt(0).apply { destroy(); waitFor() }
        val second = startStandIn(port)
        call(second, "POST", "/api/dani/message", JSONObject().put("text", "after restart").put("cid", cid))
        val secondSeq = call(second, "GET", "/__test/state").getInt("seq")
        assertTrue(secondSeq in 1 until firstSeq)
        waitFor(40, "full fetch from the restarted computer") {
            VoiceStateStore.state.messages.any { it.text == "after restart" }
        }
        assertTrue(AssistantSession.lastSeq < firstSeq)
    }

    @Test
    fun localPinsOutliveTheComputerListForSixSeconds() {
        val url = startStandIn(freePort())
        pair(url)
        val a = call(url, "POST", "/api/dani/message", JSONObject().put("text", "first").put("cid", "new")).getString("cid")
        call(url, "POST", "/api/dani/message", JSONObject().put("text", "second").put("cid", "new"))
        // Pinned here and already sent, but the computer's list does not show it yet.
        PairingStore.savePinnedConversationIds(listOf(a), app)
        PairingStore.setPinnedSyncDirty(app, false)
        AssistantSession.lastPinChangeAt = SystemClock.elapsedRealtime()
        AssistantSession.ensureLoaded(app)
        syncAndWait()
        assertEquals(listOf(a), PairingStore.loadPinnedConversationIds(app))
        assertEquals(listOf(a), VoiceStateStore.state.pinnedCids)

        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        syncAndWait()
        assertEquals(emptyList<String>(), PairingStore.loadPinnedConversationIds(app))
    }

    private fun syncAndWait() {
        val before = AssistantSession.lastSyncRealtime
        val now = SystemClock.elapsedRealtime()
        AssistantSession.syncConversations(app, true)
        waitFor(10, "conversation sync") {
            !AssistantSession.syncInProgress.get() && AssistantSession.lastSyncRealtime >= now &&
                (AssistantSession.lastSyncRealtime != before || before == now)
        }
    }

    @Test
    fun chatCachesKeepTheTwentyNewest() {
        for (i in 1..23) {
            val cid = "c$i"
            AssistantSession.openConversation(app, cid, "Chat $i")
            val msg = JSONObject().put("id", i).put("role", "user").put("text", "hello $i").put("cid", cid)
            AssistantSession.applyResponse(app, JSONObject().put("cid", cid).put("messages", JSONArray().put(msg)))
            waitFor(5, "cache of $cid") { PairingStore.chatCacheFile(app, cid)!!.exists() }
        }
        val caches = app.filesDir.listFiles { f: File -> f.name.startsWith("chat_cache_") }!!
        assertEquals(20, caches.size)
        assertEquals("hello 23", PairingStore.loadChatHistory(app, "c23").single().text)
    }
}
