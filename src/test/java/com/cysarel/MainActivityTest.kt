/*
 * Drives MainActivity under Robolectric through its launch intro, the cached conversation,
 * sending, target mode, quoted replies, shared text and cancelling a live task. Tests that need a
 * computer call pairWithStandIn before launchMain, so the screen opens already paired. They then
 * wait with waitFor, which keeps the main looper running while background threads reach the
 * StandIn. Checks read MainActivity's views and snapshot, and the StandIn's state JSON shows what
 * arrived on the computer side. VoiceStateStore is reset before each test, and endSync after each
 * stops the poll loop and closes the StandIn.
 */
package com.cysarel

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.ui2.DaniActiveTaskItem
import app.ui2.DaniMessage
import app.ui2.DaniUiSnapshot
import app.ui2.PairingStore
import app.ui2.SplashView
import app.ui2.StandIn
import app.ui2.VoiceActions
import app.ui2.VoiceStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The main screen's jobs, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Kept only so tearDown can close it; it stays null in tests that never pair, and endSync
     * accepts null.
     */
    private var standIn: StandIn? = null

    @Before
    fun freshState() {
        // The store is a process-wide object; each test starts from an empty screen.
        VoiceStateStore.state = DaniUiSnapshot()
    }

    @After
    fun tearDown() {
        // Runs even when an assertion failed, so a StandIn or poll thread left by this test cannot
        // answer the next one.
        endSync(standIn)
    }

    /** Starts the computer-side stand-in on a free loopback port and pairs with it. */
    private fun pairWithStandIn(pcId: String): StandIn {
        val s = StandIn()
        standIn = s
        // Arguments go in the order name, url, two empty strings, token, pcId, key, matching the
        // other calls to savePairing in these tests.
        PairingStore.savePairing(app, "Stand-in", s.url, "", "", s.token, pcId, s.key)
        return s
    }

    /** Messages the stand-in holds, over all its conversations. */
    private fun standInMessages(): List<JSONObject> {
        // The !! throws if pairWithStandIn has not run. Messages are flattened conversation by
        // conversation, in the order the StandIn's JSON lists them.
        val convs = standIn!!.state().getJSONArray("conversations")
        return (0 until convs.length()).flatMap { i ->
            val msgs = convs.getJSONObject(i).getJSONArray("messages")
            (0 until msgs.length()).map { msgs.getJSONObject(it) }
        }
    }

    /**
     * Walks the message list depth first and collects every TextView's text in layout order. An
     * equality check on the result therefore tests both order and count, and it fails if a row
     * gains a further TextView.
     */
    private fun rowTexts(a: MainActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.listMessages)
        return out
    }

    /**
     * The capsule tap comes first because it opens the composer. Setting the text before that
     * could target a field that is not open yet.
     */
    private fun typeAndSend(a: MainActivity, text: String) {
        a.capsuleIdleRow.performClick()
        a.etComposerInput!!.setText(text)
        a.btnComposerSend.performClick()
    }

    @Test
    fun openShowsTheIntroThenTheEmptyState() {
        // Built by hand rather than with launchMain, because launchMain already idles 5 s past the
        // intro and this test must see the splash before it ends.
        val launcher = app.packageManager.getLaunchIntentForPackage("com.cysarel")!!
        val a = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        // The splash is expected as the root's last child, so it draws over the content.
        val root = a.centerContentFrame.parent as ViewGroup
        // The splash covers the screen while the content waits hidden.
        assertTrue(root.getChildAt(root.childCount - 1) is SplashView)
        assertEquals(0f, a.capsuleView.alpha)
        // Five seconds of looper time lets the intro's posted steps run. Afterwards no SplashView
        // is left among the root's children and the capsule is fully opaque.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue((0 until root.childCount).none { root.getChildAt(it) is SplashView })
        assertEquals(1f, a.capsuleView.alpha)
        assertEquals(View.VISIBLE, a.emptyStateBox.visibility)
        assertEquals(View.GONE, a.scrollMessages.visibility)
        // With no pairing saved, the empty state shows instead of the scroll list.
        assertEquals("No computer paired yet", a.tvEmptyTitle.text.toString())
        assertEquals("Ask Dani", a.tvCapsuleHint.text.toString())
    }

    @Test
    fun openWhenPairedShowsTheCachedConversation() {
        // This pairing has no key, and the active conversation is "c1". The rows must come from
        // the history saved under that id.
        PairingStore.savePairing(app, "Desk", "http://127.0.0.1:9", "", "", "token", "pc-cached", null)
        PairingStore.setActiveConversation(app, "c1", "Trip")
        PairingStore.saveChatHistory(app, "c1", listOf(
            DaniMessage(1, 1.0, "user", "mobile", "Plan my trip", "c1", replyToId = 0, replyToSender = "", replyToText = "", replyToIsIde = false),
            DaniMessage(2, 2.0, "dani", "agent", "Here is a plan", "c1", replyToId = 0, replyToSender = "", replyToText = "", replyToIsIde = false),
        ))
        val a = launchMain().get()
        assertEquals(View.VISIBLE, a.scrollMessages.visibility)
        assertEquals(View.GONE, a.emptyStateBox.visibility)
        // Rows keep the saved order, id 1 then id 2.
        assertEquals(listOf("Plan my trip", "Here is a plan"), rowTexts(a))
    }

    @Test
    fun sendShowsTheBubbleThenTheReplyAndEmptyIsNotSent() {
        pairWithStandIn("pc-send")
        val a = launchMain().get()
        // The composer's bar fades in as it opens.
        val bar = a.inlineComposerBar!!
        // Opening the composer makes the bar VISIBLE at alpha 0 straight away. Its fade to 1
        // completes within 300 ms of looper time.
        a.capsuleIdleRow.performClick()
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(0f, bar.alpha)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(1f, bar.alpha)
        // The capsule keeps to the bar's height; the conversation has the rest of the screen.
        assertTrue(a.capsuleView.height in 1 until a.centerContentFrame.height / 4)
        // Text made only of spaces adds no row.
        typeAndSend(a, "   ")
        assertEquals(0, a.listMessages.childCount)

        typeAndSend(a, "hello there")
        assertEquals(listOf("hello there"), rowTexts(a))
        // A sent message leaves the input empty.
        assertEquals("", a.etComposerInput!!.text.toString())
        // While Dani thinks, the live task bar shows with its border glowing.
        assertEquals(View.VISIBLE, a.liveTaskBar.container.visibility)
        // Identity check: the glow drawable itself is the container's foreground, and it is
        // running.
        assertTrue(a.liveTaskBar.container.foreground === a.workingGlow && a.workingGlow.active)
        waitFor("the stand-in's reply") { rowTexts(a).any { it.contains("You said: \u201chello there\u201d") } }
        waitFor("the glow to fade") { !a.workingGlow.active && a.workingGlow.progress == 0f }
        // Exactly one user message reached the StandIn, which also shows the spaces-only attempt
        // was never sent.
        assertEquals(listOf("hello there"), standInMessages().filter { it.getString("role") == "user" }.map { it.getString("text") })

        // A tap on the conversation closes the composer; its bar fades out.
        a.listMessages.performClick()
        // Right after the tap the bar is still VISIBLE because it is fading. It becomes GONE only
        // once 300 ms of looper time has run.
        assertEquals(View.VISIBLE, bar.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun targetModeChoiceShowsOnTheScreen() {
        val s = pairWithStandIn("pc-mode")
        val a = launchMain().get()
        // The label reads "Dani" before any mode is chosen.
        assertEquals("Dani", a.tvTargetMode.text.toString())
        VoiceActions.setMode(a, "ide")
        // setMode's effect shows on screen only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("IDE agent", a.tvTargetMode.text.toString())
        assertEquals("Message the IDE agent", a.etComposerInput!!.hint.toString())
        // The choice is also saved in PairingStore, not only shown.
        assertEquals("ide", PairingStore.getChatTargetMode(app))
        VoiceActions.setMode(a, "dani")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Dani", a.tvTargetMode.text.toString())

        // Changed on the computer once the phone's own choice is 3 s old, it shows here too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // set_settings changes the mode on the StandIn and returns its settings. Those settings
        // are then pushed back as a "state" event.
        val set = s.call("POST", "/api/dani/settings", JSONObject().put("action", "set_settings").put("target_mode", "ide"))
        // The push is sent only once the StandIn counts at least one open socket, so it reaches
        // the app.
        waitFor("the live link") { s.state().getInt("ws_open") >= 1 }
        s.call("POST", "/__test/push", JSONObject().put("event", JSONObject().put("type", "state").put("state", "idle").put("settings", set.getJSONObject("settings"))))
        waitFor("the computer's mode") { a.tvTargetMode.text.toString() == "IDE agent" }
        assertEquals("Message the IDE agent", a.etComposerInput!!.hint.toString())
    }

    @Test
    fun quotedMessageGoesWithTheReply() {
        pairWithStandIn("pc-quote")
        val a = launchMain().get()
        typeAndSend(a, "first")
        // The reply arrives on background threads, so the test waits on the activity's snapshot
        // rather than on views.
        waitFor("the first reply") { a.snapshot.messages.any { it.role != "user" } }
        val reply = a.snapshot.messages.last { it.role != "user" }

        // A long press on Dani's bubble, then Reply on its sheet: the quote is set, the composer opens.
        a.listMessages.findViewWithTag<View>(reply.id).performLongClick()
        // findViewsWithText matches text containing "Reply" while ignoring case. single() fails if
        // the sheet offers none, or more than one match.
        val replyRow = ArrayList<View>().also { ShadowDialog.getLatestDialog().window!!.decorView.findViewsWithText(it, "Reply", View.FIND_VIEWS_WITH_TEXT) }
        replyRow.single().performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, a.quoteBar.visibility)
        // The quote shows as "Replying to <agentName>: <text>".
        assertEquals("Replying to ${reply.agentName}: ${reply.text}", a.tvQuoteText.text.toString())
        assertTrue(a.composerOpen)

        a.etComposerInput!!.setText("second")
        a.btnComposerSend.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        // Sending clears the quote bar.
        assertEquals(View.GONE, a.quoteBar.visibility)
        waitFor("the quoted message at the stand-in") { standInMessages().any { it.optString("text") == "second" } }
        val sent = standInMessages().first { it.optString("text") == "second" }
        // The sent message carries the id of the bubble it quoted.
        assertEquals(reply.id, sent.getInt("reply_to_id"))
    }

    @Test
    fun sharedTextLandsInTheComposer() {
        // No pairing here: a shared text alone opens the composer, and the surrounding spaces are
        // trimmed.
        val shared = Intent(app, MainActivity::class.java).putExtra("prefill_shared_text", "  remember the milk ")
        val controller = launchMain(shared)
        val a = controller.get()
        assertTrue(a.composerOpen)
        assertEquals("remember the milk", a.etComposerInput!!.text.toString())

        // A new intent to the running activity replaces the composer text rather than adding to
        // it.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("prefill_shared_text", "and the bread"))
        assertEquals("and the bread", a.etComposerInput!!.text.toString())
    }

    @Test
    fun crossOnTheLiveTaskBarCancelsThatTask() {
        val standIn = pairWithStandIn("pc-cancel")
        val a = launchMain().get()
        assertEquals(View.GONE, a.liveTaskBar.container.visibility)
        // The task is written straight into the store for the current conversation, with canCancel
        // set, so no computer is needed for the bar to show.
        VoiceStateStore.updateState { s -> s.copy(activeTasks = listOf(DaniActiveTaskItem("t1", "ag", s.activeCid, "Refactoring the parser")), canCancel = true) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, a.liveTaskBar.container.visibility)
        assertEquals("Refactoring the parser", a.liveTaskBar.label.text.toString())

        // The bar hides as soon as the looper runs, before the StandIn has seen the cancel. The
        // test therefore waits separately for the cancel record.
        a.liveTaskBar.cancelButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, a.liveTaskBar.container.visibility)
        waitFor("the cancel at the stand-in") { standIn.state().getJSONArray("cancels").length() > 0 }
        val cancel = standIn.state().getJSONArray("cancels").getJSONObject(0)
        // The scope is "ag", the task item's second argument, and the reason is a fixed string.
        assertEquals("ag", cancel.getString("scope"))
        assertEquals("mobile_user_cancel", cancel.getString("reason"))
    }
}
