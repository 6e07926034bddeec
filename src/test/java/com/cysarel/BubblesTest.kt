/*
 * Exercises MainActivity's message list against a StandIn paired fresh before every test, reaching
 * each bubble action as a user would: a long press or tap for the action sheet, taps on links, and
 * taps on image, video and file cards. converse sends text through the composer, waits for the
 * reply that echoes it and returns AssistantSession's active conversation id. Tests post media
 * messages into that conversation through the StandIn's test endpoint. Views are found by walking
 * the list's tree and dialogs through Robolectric's latest-dialog records, so each lookup follows
 * the click that opened it. Assertions read both the screen and the StandIn's state JSON.
 */
package com.cysarel

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import app.ui2.AssistantSession
import app.ui2.DaniUiSnapshot
import app.ui2.PairingStore
import app.ui2.SelectableTextView
import app.ui2.StandIn
import app.ui2.VoiceStateStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import javax.imageio.ImageIO

/** The message bubbles' jobs, each through MainActivity's list as the user reaches it. */
@RunWith(RobolectricTestRunner::class)
class BubblesTest {
    /**
     * A getter, so every use reads the running test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set in pair before each test and handed to endSync after it.
     */
    private lateinit var standIn: StandIn

    @Before
    fun pair() {
        // Fresh global snapshot and a new StandIn per test; the pairing is saved before any test
        // calls launch.
        VoiceStateStore.state = DaniUiSnapshot()
        standIn = StandIn()
        PairingStore.savePairing(app, "Stand-in", standIn.url, "", "", standIn.token, "pc-bubbles", standIn.key)
    }

    @After
    fun tearDown() {
        endSync(standIn)
    }

    private fun launch(): MainActivity {
        return launchMain().get()
    }

    /**
     * Every view under root, root included, depth first, so callers can filter by type or
     * property.
     */
    private fun views(root: View): List<View> {
        val out = ArrayList<View>()
        fun walk(v: View) {
            out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * The text of every TextView in the message list, labels and message text alike.
     */
    private fun texts(a: MainActivity): List<String> = views(a.listMessages).filterIsInstance<TextView>().map { it.text.toString() }

    /**
     * Only SelectableTextView holds message text; last() picks the lowest match when a text
     * appears twice and throws when there is none.
     */
    private fun messageText(a: MainActivity, text: String): TextView =
        views(a.listMessages).filterIsInstance<SelectableTextView>().last { it.text.toString() == text }

    /** The bubble a text sits in: the first view above it that takes a long press. */
    private fun bubbleOf(v: View): View {
        // The climb starts at the parent, so the text view itself is never returned; a text with
        // no long-clickable ancestor fails with a cast error past the root.
        var p = v.parent as View
        while (!p.isLongClickable) p = p.parent as View
        return p
    }

    /**
     * The latest dialog must be showing; the row is the first TextView whose whole text is title,
     * and tests click it directly.
     */
    private fun sheetRow(title: String): TextView {
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        return views(d.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == title }
    }

    /**
     * First item of the primary clip; the !! throws if nothing has been copied.
     */
    private fun clipboard(): String =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Opens the composer, types and sends in one go.
     */
    private fun send(a: MainActivity, text: String) {
        a.capsuleIdleRow.performClick()
        a.etComposerInput!!.setText(text)
        a.btnComposerSend.performClick()
    }

    /**
     * Flattens the messages of every conversation in the StandIn's state into one list, so counts
     * span all conversations.
     */
    private fun standInMessages(): List<JSONObject> {
        val convs = standIn.state().getJSONArray("conversations")
        return (0 until convs.length()).flatMap { i ->
            val msgs = convs.getJSONObject(i).getJSONArray("messages")
            (0 until msgs.length()).map { msgs.getJSONObject(it) }
        }
    }

    /** Sends [text] and waits for the stand-in's answer; the conversation it created. */
    private fun converse(a: MainActivity, text: String): String {
        // The reply is recognised by You said: followed by the request in curly quotes.
        send(a, text)
        waitFor("the reply to $text") { texts(a).any { it.contains("You said: \u201c$text\u201d") } }
        return AssistantSession.activeConversationId
    }

    /**
     * Writes a w x h RGB PNG through ImageIO, all black, and base64-encodes it for the media
     * message endpoint.
     */
    private fun png(w: Int, h: Int): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out)
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /**
     * A down and an up at one point; with holdMs the main looper runs that long in between, so
     * long-press timers can fire.
     */
    private fun tap(v: View, x: Float, y: Float, holdMs: Long = 0L) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 10, MotionEvent.ACTION_UP, x, y, 0))
        // Idling after the up runs whatever the touch posted to the main thread before the test
        // looks for a dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editASentMessageAndRunItAgain() {
        // Replies are not read aloud here: speaking one would clear the header's note on its own.
        PairingStore.getPrefs(app).edit().putBoolean("play_on_phone", false).apply()
        val a = launch()
        converse(a, "plan a trip")
        bubbleOf(messageText(a, "plan a trip")).performLongClick()
        sheetRow("Edit").performClick()
        val edit = ShadowDialog.getLatestDialog()
        val input = views(edit.window!!.decorView).filterIsInstance<EditText>().single()
        assertEquals("plan a trip", input.text.toString())
        // An empty text is refused on the field.
        input.setText("  ")
        // A text of only spaces counts as empty, so the dialog stays open.
        views(edit.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Save and run again" }.performClick()
        assertTrue(edit.isShowing)
        input.setText("plan a short trip")
        views(edit.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == "Save and run again" }.performClick()
        assertTrue(!edit.isShowing)
        // The header note appears as soon as the edit is saved.
        assertEquals("Re-running edited request...", a.tvHeaderWhisper.text.toString())

        waitFor("the edited request's reply") { texts(a).any { it.contains("You said: \u201cplan a short trip\u201d") } }
        // The note goes with the re-run's turn; the edited text sets its bubble's width.
        waitFor("the re-run's end") { a.tvHeaderWhisper.text.toString() != "Re-running edited request..." }
        val shown = messageText(a, "plan a short trip")
        // The bubble must be at least as wide as the edited text measured in its own paint.
        assertTrue(shown.width >= shown.paint.measureText("plan a short trip"))
        val user = standInMessages().filter { it.getString("role") == "user" }
        // The StandIn keeps one user message holding only the edited text, flagged user_edited.
        assertEquals(listOf("plan a short trip"), user.map { it.getString("text") })
        assertTrue(user[0].getBoolean("user_edited"))
        assertTrue(texts(a).contains("plan a short trip"))
        // The bubble shows the edited text with an Edited label.
        assertTrue(texts(a).contains("Edited"))
    }

    @Test
    fun userBubbleCopySendAgainAndDelete() {
        val a = launch()
        converse(a, "hello copy")
        bubbleOf(messageText(a, "hello copy")).performLongClick()
        sheetRow("Copy").performClick()
        assertEquals("hello copy", clipboard())
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)

        // A tap opens the same actions.
        bubbleOf(messageText(a, "hello copy")).performClick()
        sheetRow("Send again").performClick()
        // Two dani replies and canCancel false mean the second turn has ended before counting.
        waitFor("the second reply") { standInMessages().count { it.getString("role") == "dani" } == 2 && !a.snapshot.canCancel }
        // The StandIn holds the text twice after Send again.
        assertEquals(2, standInMessages().count { it.optString("text") == "hello copy" })
        waitFor("both bubbles") { views(a.listMessages).count { it is SelectableTextView && it.text.toString() == "hello copy" } == 2 }

        bubbleOf(messageText(a, "hello copy")).performLongClick()
        sheetRow("Delete").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Delete removes one of the two bubbles from the list.
        assertEquals(1, texts(a).count { it == "hello copy" })
        // The computer still holds it; its next full answer leaves it out.
        converse(a, "after the delete")
        // A later exchange does not bring the deleted bubble back.
        assertEquals(1, texts(a).count { it == "hello copy" })
    }

    @Test
    fun assistantBubbleShowsItsImageAndCopiesItsText() {
        val a = launch()
        val cid = converse(a, "show me the chart")
        // Posts an assistant message with a 64x48 PNG to the conversation converse returned.
        standIn.call("POST", "/__test/media_message", JSONObject().put("cid", cid).put("text", "Here is the chart")
            .put("images", JSONArray().put(png(64, 48))))
        // The image has arrived once an ImageView with a drawable sits in a clickable parent.
        waitFor("the image from the computer") {
            views(a.listMessages).filterIsInstance<ImageView>().any { it.drawable != null && it.parent is ViewGroup && (it.parent as View).isClickable }
        }
        val column = bubbleOf(messageText(a, "Here is the chart")) as ViewGroup
        // The image is the one that is not a direct child of the bubble column; its bitmap width
        // must match the posted 64.
        val image = views(column).filterIsInstance<ImageView>().first { it.parent !== column }
        assertEquals(64, (image.drawable as BitmapDrawable).bitmap.width)

        // Copy is an ImageView in the same column, found by content description.
        val copy = views(column).filterIsInstance<ImageView>().first { it.contentDescription == "Copy" }
        val icon = copy.drawable
        copy.performClick()
        assertEquals("Here is the chart", clipboard())
        val tick = copy.drawable
        // Clicking swaps the icon's drawable, so the old and new drawables differ.
        assertNotSame(icon, tick)
        // DispatchTask kind 8 puts the copy icon back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertNotSame(tick, copy.drawable)
    }

    @Test
    fun linkInAMessageOpensOrCopies() {
        val a = launch()
        converse(a, "https://example.com/docs")
        // The user's own bubble holds just the link.
        val tv = messageText(a, "https://example.com/docs")
        val layout = tv.layout!!
        // Halfway along the first line and half its bottom, offset by padding, lands on the link
        // itself.
        val x = tv.totalPaddingLeft + layout.getLineRight(0) / 2f
        val y = tv.totalPaddingTop + layout.getLineBottom(0) / 2f

        // A tap asks what to do: open.
        tap(tv, x, y)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("https://example.com/docs", shadowOf(dialog).message.toString())
        // The positive button opens the link.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Opening the link starts ACTION_VIEW with the link as its data.
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/docs", opened.dataString)

        // A long press copies at once.
        tap(tv, x, y, ViewConfiguration.getLongPressTimeout() + 100L)
        // The last dialog is still the link dialog, so the long press copied without opening a
        // sheet.
        assertEquals("https://example.com/docs", clipboard())
        // Neither touch reached the bubble's own actions.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
    }

    @Test
    fun imageVideoAndFileOpenFromTheirBubbles() {
        val a = launch()
        val cid = converse(a, "send me things")
        // A user message holding only a 40x30 image.
        standIn.call("POST", "/__test/media_message", JSONObject().put("cid", cid).put("role", "user")
            .put("images", JSONArray().put(png(40, 30))))
        // 4096 bytes counting 0 to 255 over and over, sent as the video body with a 32x18
        // thumbnail.
        val video = ByteArray(4096) { it.toByte() }
        standIn.call("POST", "/__test/media_message", JSONObject().put("cid", cid).put("text", "A clip and notes")
            .put("video", Base64.getEncoder().encodeToString(video)).put("thumb", png(32, 18))
            .put("file", JSONObject().put("name", "notes.txt").put("mime", "text/plain")
                .put("data", Base64.getEncoder().encodeToString("hello file".toByteArray()))))
        // notes.txt in the list means the file card, posted last, has been drawn.
        waitFor("the media messages") { texts(a).contains("notes.txt") }

        // The photo: full screen.
        val photo = views(a.listMessages).filterIsInstance<ImageView>().first { iv ->
            val card = iv.parent as View
            // The photo card is a clickable view inside a ViewGroup, holding only the image, so
            // views returns exactly two.
            card.isClickable && card.parent is ViewGroup && views(card).size == 2
        }
        waitFor("the photo") { photo.drawable != null }
        (photo.parent as View).performClick()
        // The viewer opened by the photo card is the latest dialog.
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        // Tapping the large image closes the viewer.
        val big = views(viewer.window!!.decorView).filterIsInstance<ImageView>().first { it.drawable != null && it.isClickable }
        assertNotNull(big.drawable)
        big.performClick()
        assertTrue(!viewer.isShowing)

        // The video: downloaded into the cache, then played.
        val card = views(a.listMessages).first { v -> v is FrameLayout && v.isClickable && views(v).count { it is ImageView } == 2 }
        // The video card is a clickable FrameLayout holding two ImageViews.
        card.performClick()
        val player = ShadowDialog.getLatestDialog()
        val videoView = views(player.window!!.decorView).filterIsInstance<VideoView>().single()
        // The player gets its URI only once the video is downloaded, so the test waits for it.
        waitFor("the video to play") { shadowOf(videoView).videoURIString != null }
        assertTrue(shadowOf(videoView).videoURIString.contains("chat_videos"))
        player.dismiss()
        // Dismissing and idling lets the dialog's dismiss handling run before the player's state
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Closing the viewer stops the player.
        assertEquals(ShadowVideoView.STOP, shadowOf(videoView).currentVideoState)

        // The file: downloaded with its progress, then opened through the app's provider.
        val row = views(a.listMessages).filterIsInstance<TextView>().first { it.text.toString() == "notes.txt" }
        // Climbs from the file name to the first clickable ancestor, the file's card.
        var p = row.parent as View
        while (!p.isClickable) p = p.parent as View
        p.performClick()
        // Peeking leaves the intent queued so it can be read right after.
        waitFor("the file to open") { shadowOf(a).peekNextStartedActivity() != null }
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("text/plain", open.type)
        // The file opens through a content URI under chat_file, with read permission granted to
        // the viewer.
        assertTrue(open.dataString!!.startsWith("content://com.cysarel.fileprovider/chat_file/"))
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading through the content resolver returns the file's posted text.
        val body = app.contentResolver.openInputStream(open.data!!)!!.use { it.readBytes().decodeToString() }
        assertEquals("hello file", body)
    }
}
