/*
 * Tests that PairingStore keeps a conversation list, pins, active conversation and chat history
 * for each paired computer, and brings them back into VoiceStateStore.state on publishState or on
 * switching computers. Each test pairs through savePairing, writes the caches through
 * PairingStore's save calls, and then checks only the published snapshot. setUp resets the shared
 * snapshot and the hash markers first.
 */
package app.ui2

import android.app.Application
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The per-computer caches behind the conversation list and chat history restored at start, which
 * each paired computer keeps for itself with its pins.
 */
@RunWith(RobolectricTestRunner::class)
class PairingStoreCacheTest {
    /**
     * Set again in setUp before each test.
     */
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // The store and the write-skip markers live in singletons that outlive one test's app.
        VoiceStateStore.state = DaniUiSnapshot()
        // Emptied so that a save whose content matched an earlier test's save is not skipped
        // against a leftover marker.
        PairingStore.conversationsHash = ""
        PairingStore.legacyHistoryHash = ""
        PairingStore.cacheHashes.clear()
    }

    /**
     * Computers differ only by name, pcId and token; every pairing here uses the same loopback
     * url.
     */
    private fun pair(pcId: String, name: String, token: String) =
        PairingStore.savePairing(app, name, "http://127.0.0.1:18788", "", "", token, pcId, null)

    /**
     * The last-message text comes from the title, so rows differ only by cid, title, unread and
     * pinned.
     */
    private fun row(cid: String, title: String, unread: Int = 0, pinned: Boolean = false) =
        DaniConversationItem(cid, title, "last words of $title", "ws", 1700000000.5, 3, false, "", 0, unread, pinned, false)

    /**
     * ts grows with id, so messages keep the order of their ids.
     */
    private fun msg(id: Int, cid: String, role: String, text: String) =
        DaniMessage(id = id, ts = 1700000000.0 + id, role = role, source = "cysarel_app", text = text, cid = cid,
            replyToId = 0, replyToSender = "", replyToText = "", replyToIsIde = false)

    @Test
    fun conversationListAndHistoryComeBackForTheActiveComputer() {
        pair("pc-a", "Desk", "tok-a")
        // The cid and title set here are the ones asserted back as activeCid and activeConvTitle.
        PairingStore.setActiveConversation(app, "c2", "Trip plan")
        val rows = listOf(row("c1", "Groceries", unread = 4), row("c2", "Trip plan", pinned = true))
        PairingStore.saveConversationsCache(rows, app)
        val reply = msg(2, "c2", "dani", "Here is a plan").copy(
            imageIds = listOf("img1", "img2"),
            files = listOf(DaniFileAttachment("f1", "plan.pdf", 1234L, "application/pdf")),
            replyToId = 1, replyToSender = "You", replyToText = "Plan a trip", agentName = "Dani")
        val history = listOf(msg(1, "c2", "user", "Plan a trip"), reply)
        // Saved under c2, the active cid, which is the history that comes back as s.messages.
        PairingStore.saveChatHistory(app, "c2", history)

        // A fresh start: the snapshot is empty until the caches are published.
        PairingStore.publishState(app)
        val s = VoiceStateStore.state
        assertEquals("c2", s.activeCid)
        assertEquals("Trip plan", s.activeConvTitle)
        assertEquals(rows, s.conversations)
        // With no stored pins, the cache's own pinned flags seed them.
        assertEquals(listOf("c2"), s.pinnedCids)
        // The sum over the rows: 4 from c1 plus 0 from c2.
        assertEquals(4, s.unreadTotal)
        // The single-file fields are filled from the lists when read back.
        val restoredReply = reply.copy(imageId = "img1", fileId = "f1", fileName = "plan.pdf", fileSize = 1234L, fileMime = "application/pdf")
        // The user message has no attachments, so it comes back equal to what was saved.
        assertEquals(listOf(history[0], restoredReply), s.messages)
    }

    @Test
    fun switchingComputersBringsBackEachOnesListPinsAndHistory() {
        // The free tier keeps one computer; the server's settings answer raises it.
        PairingStore.applyRemoteSettings(app, JSONObject().put("tier", "pro"))
        pair("pc-a", "Desk", "tok-a")
        val rowsA = listOf(row("a1", "Alpha one"), row("a2", "Alpha two"))
        PairingStore.saveConversationsCache(rowsA, app)
        PairingStore.savePinnedConversationIds(listOf("a2"), app)
        PairingStore.setActiveConversation(app, "a1", "Alpha one")
        val historyA = listOf(msg(1, "a1", "user", "hello from A"))
        PairingStore.saveChatHistory(app, "a1", historyA)

        // Pairing pc-b makes it the current computer, so the saves below go to pc-b's caches and
        // leave pc-a's as they were.
        pair("pc-b", "Laptop", "tok-b")
        val rowsB = listOf(row("b1", "Beta one"), row("b2", "Beta two"), row("b3", "Beta three"))
        PairingStore.saveConversationsCache(rowsB, app)
        // Stored in the order b3, b1, not in row order; the snapshot keeps this order.
        PairingStore.savePinnedConversationIds(listOf("b3", "b1"), app)
        PairingStore.setActiveConversation(app, "b2", "Beta two")
        val historyB = listOf(msg(1, "b2", "user", "hello from B"), msg(2, "b2", "dani", "hi B"))
        PairingStore.saveChatHistory(app, "b2", historyB)

        assertTrue(PairingStore.switchToPairedPc(app, "pc-a"))
        assertEquals("tok-a", PairingStore.getAuthToken(app))
        var s = VoiceStateStore.state
        // a2 was saved with pinned false; the stored pin sets its flag when it is read back.
        assertEquals(listOf(rowsA[0], rowsA[1].copy(pinned = true)), s.conversations)
        assertEquals(listOf("a2"), s.pinnedCids)
        assertEquals("a1", s.activeCid)
        assertEquals("Alpha one", s.activeConvTitle)
        assertEquals(historyA, s.messages)

        assertTrue(PairingStore.switchToPairedPc(app, "pc-b"))
        assertEquals("tok-b", PairingStore.getAuthToken(app))
        s = VoiceStateStore.state
        // The rows keep their cached order b1, b2, b3 with b1 and b3 flagged, while pinnedCids
        // keeps the stored order b3, b1.
        assertEquals(listOf(rowsB[0].copy(pinned = true), rowsB[1], rowsB[2].copy(pinned = true)), s.conversations)
        assertEquals(listOf("b3", "b1"), s.pinnedCids)
        assertEquals("b2", s.activeCid)
        assertEquals(historyB, s.messages)

        // An unknown computer changes nothing.
        assertFalse(PairingStore.switchToPairedPc(app, "pc-c"))
        // The failed switch leaves pc-b current and its history in the snapshot.
        assertEquals("pc-b", PairingStore.getPairedPcId(app))
        assertEquals(historyB, VoiceStateStore.state.messages)
    }
}
