package com.cysarel

import android.Manifest
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.DaniUiSnapshot
import app.ui2.PairingStore
import app.ui2.SessionDrawer
import app.ui2.StandIn
import app.ui2.VoiceStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The conversation drawer's jobs (its quick-settings switches too), through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SessionDrawerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var standIn: StandIn
    private val controllers = ArrayList<ActivityController<MainActivity>>()

    @Before
    fun pairWithStandIn() {
        VoiceStateStore.state = DaniUiSnapshot()
        standIn = StandIn()
        PairingStore.savePairing(app, "Stand-in", standIn.url, "", "", standIn.token, "pc-drawer-" + System.nanoTime(), standIn.key)
        // A computer of its own per test, as the session object outlives each test's application.
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        endSync(standIn)
    }

    /** A new conversation on the computer, started there with the user's [text]; its reply follows. */
    private fun startOnComputer(text: String): String =
        standIn.call("POST", "/api/dani/message", JSONObject().put("text", text).put("cid", "")).getString("cid")

    private fun repliedOnComputer(cid: String) =
        waitFor("the stand-in's reply in $cid") { standInConversation(cid).getJSONArray("messages").length() == 2 }

    /** A conversation on the computer, with the user's [text] and the stand-in's reply. */
    private fun conversationOnComputer(text: String): String = startOnComputer(text).also { repliedOnComputer(it) }

    private fun standInConversation(cid: String): JSONObject {
        val convs = standIn.state().getJSONArray("conversations")
        return (0 until convs.length()).map { convs.getJSONObject(it) }.first { it.getString("cid") == cid }
    }

    private fun launch(): MainActivity {
        val c = launchMain()
        controllers += c
        return c.get()
    }

    private fun openDrawer(a: MainActivity): SessionDrawer {
        a.btnDrawerMenu.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val drawer = a.sessionDrawer!!
        assertEquals(1f, drawer.openFraction, 0f)
        return drawer
    }

    private fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /** Titles of the conversation rows, top to bottom. */
    private fun rowTitles(drawer: SessionDrawer): List<String> =
        views(drawer.hiddenView).filter { it.isLongClickable && it is ViewGroup }.map { row ->
            views(row).filterIsInstance<TextView>().first().text.toString()
        }

    private fun row(drawer: SessionDrawer, title: String): View =
        views(drawer.hiddenView).first { it.isLongClickable && it is ViewGroup && views(it).any { t -> t is TextView && t.text.toString() == title } }

    private fun title(cid: String) = VoiceStateStore.state.conversations.first { it.cid == cid }.title

    @Test
    fun pickAnotherConversationShowsItsMessagesAndRemembersIt() {
        // The second starts before the first is answered: that answer lands unread.
        val first = startOnComputer("tell me about tides")
        val second = startOnComputer("plan a trip to Hue")
        repliedOnComputer(first)
        repliedOnComputer(second)
        // Replies are not read aloud here: speaking one would clear the transcript and the note on its own.
        PairingStore.getPrefs(app).edit().putBoolean("play_on_phone", false).apply()
        val a = launch()
        // The computer's active conversation (the last one) opens; the other has an unread reply.
        waitFor("both conversations") { VoiceStateStore.state.conversations.size == 2 && VoiceStateStore.state.activeCid == second }
        assertEquals(1, VoiceStateStore.state.conversations.first { it.cid == first }.unreadCount)
        assertEquals(1, VoiceStateStore.state.unreadTotal)
        // This conversation's quote (the bubble's reply action), and the computer's transcript and note.
        waitFor("the second conversation's messages") { views(a.listMessages).any { it is TextView && it.text.toString() == "plan a trip to Hue" } }
        var bubble = views(a.listMessages).first { it is TextView && it.text.toString() == "plan a trip to Hue" }
        while (!bubble.isLongClickable) bubble = bubble.parent as View
        bubble.performLongClick()
        views(ShadowDialog.getLatestDialog().window!!.decorView).first { it is TextView && it.text.toString() == "Reply" }.performClick()
        waitFor("the live link") { standIn.state().getInt("ws_open") >= 1 }
        standIn.call("POST", "/__test/push", JSONObject().put("event", JSONObject().put("type", "state").put("state", "idle")
            .put("transcript", "and Hoi An too").put("subtitle", "Checking the weather")))
        waitFor("the transcript") { a.tvHeaderWhisper.text.toString() == "and Hoi An too" }
        assertEquals(View.VISIBLE, a.quoteBar.visibility)

        val drawer = openDrawer(a)
        row(drawer, title(first)).performClick()
        waitFor("the first conversation's messages") { VoiceStateStore.state.messages.any { it.text == "tell me about tides" } }
        // None of them follows: the header shows the conversation's title.
        assertEquals(title(first), a.tvHeaderWhisper.text.toString())
        assertEquals(View.GONE, a.quoteBar.visibility)
        assertEquals(first, VoiceStateStore.state.activeCid)
        assertEquals(0f, drawer.openFraction, 0f)
        assertTrue(VoiceStateStore.state.messages.any { it.role != "user" && it.text.contains("tides") })
        assertEquals(0, VoiceStateStore.state.conversations.first { it.cid == first }.unreadCount)
        assertEquals(0, VoiceStateStore.state.unreadTotal)
        // Remembered for this computer: the next start opens it.
        assertEquals(first, PairingStore.getActiveConversationId(app))
    }

    @Test
    fun newConversationStartsFromTheDrawer() {
        val old = conversationOnComputer("what is the weather")
        val a = launch()
        waitFor("the computer's conversation") { VoiceStateStore.state.activeCid == old && VoiceStateStore.state.messages.isNotEmpty() }

        val drawer = openDrawer(a)
        views(drawer.hiddenView).first { it.contentDescription == "New conversation" }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("new", VoiceStateStore.state.activeCid)
        assertEquals("New conversation", VoiceStateStore.state.activeConvTitle)
        assertTrue(VoiceStateStore.state.messages.isEmpty())
        // The drawer lists it on top, open, until the computer gives it an id.
        openDrawer(a)
        assertEquals("New conversation", rowTitles(drawer).first())
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(0f, drawer.openFraction, 0f)

        a.capsuleIdleRow.performClick()
        a.etComposerInput!!.setText("a fresh question")
        a.btnComposerSend.performClick()
        waitFor("the new conversation's id") { VoiceStateStore.state.activeCid.let { it != "new" && it != old } }
        assertEquals(2, standIn.state().getJSONArray("conversations").length())
    }

    @Test
    fun longPressPinsAndUnpinsAndThePinOutlivesARestart() {
        val older = conversationOnComputer("first question")
        conversationOnComputer("second question")
        var a = launch()
        waitFor("both conversations") { VoiceStateStore.state.conversations.size == 2 }
        var drawer = openDrawer(a)
        val olderTitle = title(older)
        assertEquals(olderTitle, rowTitles(drawer).last())

        row(drawer, olderTitle).performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(listOf(older), VoiceStateStore.state.pinnedCids)
        assertEquals(olderTitle, rowTitles(drawer).first())
        waitFor("the pin on the computer") { standIn.state().getJSONArray("pinned_cids").toString() == "[\"$older\"]" }

        // A restart: the pin is still there, and still first. A new process starts with no state
        // and loads what this computer left in the prefs.
        controllers.removeAt(0).pause().stop().destroy()
        VoiceStateStore.state = DaniUiSnapshot()
        PairingStore.publishState(app)
        a = launch()
        waitFor("the conversations again") { VoiceStateStore.state.conversations.size == 2 }
        assertEquals(listOf(older), VoiceStateStore.state.pinnedCids)
        drawer = openDrawer(a)
        assertEquals(olderTitle, rowTitles(drawer).first())

        row(drawer, olderTitle).performLongClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(VoiceStateStore.state.pinnedCids.isEmpty())
        assertEquals(olderTitle, rowTitles(drawer).last())
        waitFor("the unpin on the computer") { standIn.state().getJSONArray("pinned_cids").length() == 0 }
    }

    @Test
    fun quickSettingsSwitchesChangeTheirSettings() {
        PairingStore.getPrefs(app).edit().putBoolean("passive_hotword_auto_on_v17", true).putBoolean("passive_hotword_v2", false)
            .putBoolean("voice_notify_service_v2", false).apply()
        VoiceStateStore.state = DaniUiSnapshot(passiveHotwordEnabled = false)
        conversationOnComputer("what is the tide")
        val a = launch()
        waitFor("the computer's reply") { VoiceStateStore.state.messages.any { it.role != "user" } }
        val drawer = openDrawer(a)
        views(drawer.hiddenView).first { it.isClickable && views(it).any { t -> t is TextView && t.text == "Quick settings" } }.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(drawer.isCollapsed)
        assertEquals(View.GONE, drawer.hiddenView.visibility)
        fun switchOf(label: String) = views(drawer.shownView).first { r ->
            r is ViewGroup && r.childCount == 2 && (r.getChildAt(0) as? TextView)?.text == label
        }.let { (it as ViewGroup).getChildAt(1) }

        // Read replies aloud: the phone stops speaking replies, and the computer is told.
        switchOf("Read replies aloud").performClick()
        assertFalse(PairingStore.isPlayOnPhone(app))
        waitFor("the setting on the computer") {
            val posts = standIn.state().getJSONArray("settings_posts")
            (0 until posts.length()).any { posts.getJSONObject(it).optBoolean("play_on_phone", true) == false }
        }
        // Keyboard auto-correct: the composer's keyboard stops suggesting.
        switchOf("Keyboard auto-correct").performClick()
        assertTrue(a.etComposerInput!!.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0)
        // Always listening, turned on before the voice setup: the microphone is asked for and the
        // setup card shows.
        switchOf("Always listening").performClick()
        assertTrue(PairingStore.isPassiveHotwordEnabled(app))
        assertEquals(2099, shadowOf(a).lastRequestedPermission.requestCode)
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.RECORD_AUDIO))
        assertEquals(View.VISIBLE, drawer.voiceSetup.view.visibility)

        // Run in background, stored off: the switch shows off, so the first tap starts the service.
        switchOf("Run in background").performClick()
        assertTrue(PairingStore.isVoiceNotifyServiceEnabled(app))
        assertEquals(DaniVoiceService::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        // The last reply is read again on the phone (the computer is told it plays).
        views(drawer.shownView).first { it is TextView && it.text.toString().endsWith("Read the reply again") }.performClick()
        waitFor("the reply to be read again") { standIn.state().getJSONArray("tts_states").length() > 0 }
    }
}
