/*
 * Drives AssistantSession against one or more StandIn servers under Robolectric, with the
 * session's poll loop running on a background thread in the same process. Tests post messages
 * straight to a StandIn, then use waitFor until the session's cursor, VoiceStateStore.state or the
 * StandIn's recorded state reaches the expected value. Some tests close a StandIn and open another
 * on the same port, so the saved pairing reaches the new one without pairing again. tearDown turns
 * sync off, closes every StandIn the test made and waits up to 15 s for the poll thread to end.
 * Timeouts are long because replies and long polls finish on their own schedule.
 */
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
import java.time.Duration

/**
 * The session's own rules: the poll cursor, stale polls, the pin window, the chat caches and the
 * live link.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantSessionTest {
    /**
     * The application, used as the Context for AssistantSession, PairingStore and the live link.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every StandIn made through standIn() is kept here, including ones a test has replaced, so
     * tearDown can close them all.
     */
    private val standIns = ArrayList<StandIn>()

    @After
    fun tearDown() {
        // Sync is turned off first; the wait below then expects the poll thread, found by its
        // name, to be gone.
        AssistantSession.setSyncEnabled(app, false)
        standIns.forEach { it.close() }
        // The next test's loop must not share the process with this one's.
        waitFor(15, "poll loop to end") { Thread.getAllStackTraces().keys.none { it.name == "CysaRel-Poll" } }
    }

    /**
     * Given a port, the new StandIn takes the address of one just closed, which is how the restart
     * tests keep the saved pairing valid.
     */
    private fun standIn(port: Int? = null): StandIn =
        (if (port == null) StandIn() else StandIn(port)).also { standIns += it }

    private fun pair(pc: StandIn) {
        PairingStore.savePairing(app, "Desk", pc.url, "", "", pc.token, "pc-1", pc.key)
        ApiClient.reset()
    }

    /**
     * Posts directly to the StandIn, not through the app, and returns the cid it answers with;
     * passing "new" starts a conversation.
     */
    private fun send(pc: StandIn, text: String, cid: String): String =
        pc.call("POST", "/api/dani/message", JSONObject().put("text", text).put("cid", cid)).getString("cid")

    /**
     * Counts the messages in the StandIn's first conversation; each sent message and its reply add
     * two.
     */
    private fun messageCount(pc: StandIn) =
        pc.state().getJSONArray("conversations").getJSONObject(0).getJSONArray("messages").length()

    /**
     * Checks every 50 ms and throws an AssertionError naming what once the wall clock passes the
     * deadline.
     */
    private fun waitFor(seconds: Int, what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun pollStartsOverWhenTheComputerSequenceGoesBack() {
        val first = standIn()
        pair(first)
        val cid = send(first, "one", "new")
        AssistantSession.openConversation(app, cid, "")
        // Each round waits for the reply to the previous message (2, then 4 messages in all)
        // before sending the next; the sixth is awaited after the loop.
        for ((i, text) in listOf("two", "three").withIndex()) {
            waitFor(10, "reply ${i + 1}") { messageCount(first) == 2 * (i + 1) }
            send(first, text, cid)
        }
        waitFor(10, "third reply") { messageCount(first) == 6 }
        // The cursor must reach this final seq before the restart, so that the second computer's
        // lower seq is a real step back.
        val firstSeq = first.state().getInt("seq")
        waitFor(10, "cursor at the first computer's sequence") { AssistantSession.lastSeq == firstSeq }

        // The computer restarts: its sequence begins again, below the app's cursor.
        first.close()
        val second = standIn(first.port)
        send(second, "after restart", cid)
        val secondSeq = second.state().getInt("seq")
        // secondSeq must lie between 1 and firstSeq for the step back to be tested at all.
        assertTrue(secondSeq in 1 until firstSeq)
        // Up to 40 s, since the loop must notice the lower seq and fetch everything again before
        // the new message shows.
        waitFor(40, "full fetch from the restarted computer") {
            VoiceStateStore.state.messages.any { it.text == "after restart" }
        }
        // The cursor now follows the second computer and sits below where it stood before.
        assertTrue(AssistantSession.lastSeq < firstSeq)
    }

    @Test
    fun afterTheComputerDropsTheLiveLinkTheNextOneCarriesTheAudio() {
        val first = standIn()
        pair(first)
        val link = WebSocketClient()
        link.connect(app)
        // ws_open on the StandIn confirms the link is open before the restart.
        waitFor(10, "the live link") { first.state().getInt("ws_open") == 1 }
        // The computer restarts: only the link's reader sees it end.
        first.close()
        waitFor(10, "the drop") { !link.isConnected }
        val second = standIn(first.port)
        // The same client object connects again, now to the new StandIn on the same port.
        link.connect(app)
        // 320 samples of 16-bit PCM make 640 bytes, the count the new StandIn must record.
        assertTrue(link.sendPcm(ShortArray(320), 320))
        waitFor(10, "the audio on the new link") { second.state().getInt("audio_bytes") == 640 }
    }

    /** The TTS ids the phone told [pc] it started to play. */
    private fun spoken(pc: StandIn): List<Int> {
        // Keeps only entries marked playing, in the order the StandIn recorded them.
        val states = pc.state().getJSONArray("tts_states")
        return (0 until states.length()).map { states.getJSONObject(it) }.filter { it.optBoolean("playing") }.map { it.getInt("tts_id") }
    }

    @Test
    fun afterSwitchingComputersTheNewOnesRepliesAreSpoken() {
        val first = standIn()
        // System.nanoTime() gives each of the two computers a pc id no earlier run has used.
        PairingStore.savePairing(app, "Desk", first.url, "", "", first.token, "pc-a-" + System.nanoTime(), first.key)
        ApiClient.reset()
        val a = send(first, "one", "new")
        AssistantSession.openConversation(app, a, "")
        // Two messages: "one" and its reply.
        waitFor(10, "caught up") { VoiceStateStore.state.messages.size == 2 }
        send(first, "two", a)
        waitFor(20, "the first computer's new reply spoken") { spoken(first).isNotEmpty() }

        // Another computer, with a conversation of its own: its TTS ids count from 1 again.
        val second = standIn()
        val b = send(second, "three", "new")
        waitFor(10, "the second computer's reply") { messageCount(second) == 2 }
        // Switches the pairing to the second computer without telling AssistantSession;
        // ensureLoaded must then load that computer's conversation.
        PairingStore.savePairing(app, "Laptop", second.url, "", "", second.token, "pc-b-" + System.nanoTime(), second.key)
        ApiClient.reset()
        AssistantSession.ensureLoaded(app)
        waitFor(20, "the second computer's conversation") { VoiceStateStore.state.messages.any { it.role != "user" && it.text.contains("three") } }
        send(second, "four", b)
        // 2 is the id that the second computer's TTS count reaches with the reply to "four", since
        // its ids start again from 1.
        waitFor(20, "the second computer's new reply spoken") { 2 in spoken(second) }
    }

    @Test
    fun aPollStartedBeforeNewConversationIsDropped() {
        val pc = standIn()
        pair(pc)
        val a = send(pc, "first", "new")
        waitFor(10, "reply") { messageCount(pc) == 2 }
        AssistantSession.openConversation(app, a, "")
        // A long poll the loop began before the switch to a runs out first (up to 20 s).
        waitFor(25, "caught up") { VoiceStateStore.state.messages.size == 2 && AssistantSession.lastSeq == pc.state().getInt("seq") }
        Thread.sleep(300) // the loop now waits in a long poll for a

        // The switch happens while the poll for a is still open.
        AssistantSession.openConversation(app, "new", "New conversation")
        send(pc, "more in a", a) // the poll for a answers, after the switch
        waitFor(10, "second reply") { messageCount(pc) == 4 }
        // Gives the stale poll answer time to arrive and be handled before the checks run.
        Thread.sleep(1000)
        // Had the stale answer been taken, "new" would have become a again.
        assertEquals("new", AssistantSession.activeConversationId)
        assertEquals("new", VoiceStateStore.state.activeCid)
        // The new conversation also holds no messages carried over from a.
        assertTrue(VoiceStateStore.state.messages.isEmpty())
    }

    @Test
    fun localPinsOutliveTheComputerListForSixSeconds() {
        val pc = standIn()
        pair(pc)
        val a = send(pc, "first", "new")
        send(pc, "second", "new")
        // Pinned here and already sent, but the computer's list does not show it yet.
        PairingStore.savePinnedConversationIds(listOf(a), app)
        PairingStore.setPinnedSyncDirty(app, false)
        // The dirty flag set to false above marks the pin as already sent, and stamping
        // lastPinChangeAt with the current time opens the six-second window.
        AssistantSession.lastPinChangeAt = SystemClock.elapsedRealtime()
        AssistantSession.ensureLoaded(app)
        // Inside the window, a sync whose list lacks the pin keeps it, both in PairingStore and in
        // VoiceStateStore.
        syncAndWait()
        assertEquals(listOf(a), PairingStore.loadPinnedConversationIds(app))
        assertEquals(listOf(a), VoiceStateStore.state.pinnedCids)

        // Moving SystemClock seven seconds on passes the six-second window, so the next sync takes
        // the computer's empty pin list.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7))
        syncAndWait()
        assertEquals(emptyList<String>(), PairingStore.loadPinnedConversationIds(app))
    }

    /**
     * Waits for any running sync to end, then resets lastSyncRealtime to 0, so that the final wait
     * can only pass once this forced sync has stamped a time at or after now.
     */
    private fun syncAndWait() {
        val now = SystemClock.elapsedRealtime()
        waitFor(10, "sync idle") { !AssistantSession.syncInProgress.get() }
        AssistantSession.lastSyncRealtime = 0L
        AssistantSession.syncConversations(app, true)
        waitFor(10, "conversation sync") { !AssistantSession.syncInProgress.get() && AssistantSession.lastSyncRealtime >= now }
    }

    @Test
    fun chatCachesKeepTheTwentyNewest() {
        // Opens 23 chats, three more than the twenty kept, and gives each one user message through
        // applyResponse.
        for (i in 1..23) {
            val cid = "c$i"
            AssistantSession.openConversation(app, cid, "Chat $i")
            val msg = JSONObject().put("id", i).put("role", "user").put("text", "hello $i").put("cid", cid)
            AssistantSession.applyResponse(app, JSONObject().put("cid", cid).put("messages", JSONArray().put(msg)))
            // Each chat's cache file is awaited before the next chat opens.
            waitFor(5, "cache of $cid") { PairingStore.chatCacheFile(app, cid)!!.exists() }
        }
        // The file is there before the save that wrote it has pruned the oldest.
        fun caches() = app.filesDir.listFiles { f: File -> f.name.startsWith("chat_cache_") }!!
        // Waits for the pruning to finish, then requires exactly 20 files to be left.
        waitFor(5, "the oldest caches pruned") { caches().size <= 20 }
        assertEquals(20, caches().size)
        // The newest chat, c23, still holds its one message.
        assertEquals("hello 23", PairingStore.loadChatHistory(app, "c23").single().text)
    }
}
