package com.cysarel

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.ui2.ApiClient
import app.ui2.AssistantSession
import app.ui2.PairingStore
import app.ui2.SpinnerDrawable
import app.ui2.StandIn
import app.ui2.StateListener
import app.ui2.VoiceOverlaySession
import app.ui2.VoiceStateStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/**
 * The system assistant: the session Android starts, the floating card it opens, the lock screen,
 * a wake from the computer, voice input and the current screen, asked about typed or spoken.
 */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val services = ArrayList<ServiceController<*>>()
    private val cards = ArrayList<ActivityController<*>>()
    private val standIns = ArrayList<StandIn>()

    @Before
    fun freshState() = freshVoiceState()

    @After
    fun tearDown() {
        cards.forEach { runCatching { it.destroy() } }
        AssistantSession.cancelSession()
        services.reversed().forEach { runCatching { it.destroy() } }
        DaniVoiceService.activeService = null
        DaniVoiceInteractionService.activeService = null
        standIns.forEach { it.close() }
        endSync(null)
    }

    private fun pair(pcId: String): StandIn {
        val pc = StandIn().also { standIns += it }
        PairingStore.savePairing(app, "Desk", pc.url, "", "", pc.token, pcId, pc.key)
        ApiClient.reset()
        return pc
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun waitFor(seconds: Int, what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(50)
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: android.app.Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun button(a: android.app.Activity, label: String) =
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }

    /** Android starting the session service, then a session for one assist request. */
    private fun showSession(args: Bundle): VoiceOverlaySession {
        val sessions = Robolectric.buildService(DaniAssistSessionService::class.java).create().also { services += it }.get()
        val session = sessions.onNewSession(args) as VoiceOverlaySession
        shadowOf(session).create()
        ReflectionHelpers.callInstanceMethod<Any>(session, "doShow",
            ClassParameter.from(Bundle::class.java, args), ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Class.forName("com.android.internal.app.IVoiceInteractionSessionShowCallback"), null))
        idle()
        return session
    }

    private fun openCard(intent: Intent): AssistActivity {
        val c = Robolectric.buildActivity(AssistActivity::class.java, intent).setup()
        cards += c
        idle()
        return c.get()
    }

    private fun reply(a: android.app.Activity) = texts(a).firstOrNull { it.startsWith("[Dani stand-in]") }

    private fun typeQuestion(a: AssistActivity, text: String) {
        button(a, "Type").performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun assistantSessionOpensTheCardWhichShowsTheLiveReply() {
        val pc = pair("pc-card")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val session = showSession(Bundle())
        val handoff = shadowOf(session).lastAssistantActivityIntent!!
        assertEquals(AssistActivity::class.java.name, handoff.component?.className)
        assertTrue(handoff.getBooleanExtra("from_voice_session", false))

        val card = openCard(handoff)
        // The card wants to listen at once; without the microphone it asks for it first.
        assertEquals(3001, shadowOf(card).lastRequestedPermission.requestCode)
        // The card's border spins while the question is answered.
        val border = views(card.window.decorView).first { it.background is SpinnerDrawable }.background
        fun spinning() = ReflectionHelpers.getField<Boolean>(border, "active")
        assertFalse(spinning())
        // Sampled as each state reaches the card: a poll answered before the send may stop it again.
        var spun = false
        val watch = StateListener { spun = spun || spinning() }
        VoiceStateStore.addListener(watch)
        typeQuestion(card, "what is the weather")
        VoiceStateStore.removeListener(watch)
        assertTrue(spun)
        waitFor(20, "the stand-in's reply on the card") { reply(card) != null }
        assertTrue(texts(card).contains("what is the weather"))
        assertTrue(reply(card)!!.contains("what is the weather"))

        // Long press copies the reply.
        val replyView = views(card.window.decorView).filterIsInstance<TextView>().first { it.text.startsWith("[Dani stand-in]") }
        assertTrue(replyView.performLongClick())
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(reply(card), clipboard.primaryClip!!.getItemAt(0).text.toString())
        // So does a tap on the copy icon in the header.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "something else"))
        views(card.window.decorView).first { it.contentDescription == "Copy" }.performClick()
        assertEquals(reply(card), clipboard.primaryClip!!.getItemAt(0).text.toString())

        // The speaker plays the reply's audio (the computer is told the phone is speaking).
        waitFor(20, "the first reading to end") { !VoiceStateStore.state.isSpeaking }
        assertFalse(spinning())
        val readings = pc.state().getJSONArray("tts_states").length()
        views(card.window.decorView).filterIsInstance<ImageView>().first { it.contentDescription == "Speaker" }.performClick()
        waitFor(20, "the reply to be read again") { pc.state().getJSONArray("tts_states").length() > readings }

        // "Open app" goes to the full app and closes the card.
        button(card, "Open app").performClick()
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(card).nextStartedActivity.component?.className)
        assertTrue(card.isFinishing)

        // "Done" on a new card closes it.
        val second = openCard(handoff)
        button(second, "Done").performClick()
        waitFor(5, "the card to close") { second.isFinishing }
    }

    @Test
    fun overTheLockScreenTheCardShowsAndUnlocksIntoTheApp() {
        val pc = pair("pc-lock")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val km = app.getSystemService(KeyguardManager::class.java)!!
        shadowOf(km).setKeyguardLocked(true)
        shadowOf(app.getSystemService(PowerManager::class.java)!!).setIsInteractive(false)
        services += Robolectric.buildService(DaniVoiceService::class.java,
            Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG)).create().startCommand(0, 1)
        waitFor(20, "the live link") { pc.state().getInt("ws_open") >= 1 }

        // Dani is not the assistant: a wake from the computer posts the lock-screen notification,
        // whose full-screen intent opens the card over the lock screen.
        pc.call("POST", "/__test/push", JSONObject().put("event", JSONObject().put("type", "wake")))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
        waitFor(20, "the lock-screen notification") { nm.getNotification(DaniVoiceService.NOTIF_LOCK_WAKE_ID) != null }
        val lockWake = nm.getNotification(DaniVoiceService.NOTIF_LOCK_WAKE_ID)
        assertEquals(DaniVoiceService.LOCK_WAKE_CHANNEL_ID, lockWake.channelId)
        assertTrue(shadowOf(lockWake.fullScreenIntent).savedIntent.getBooleanExtra("lockscreen_chat_wake", false))
        AssistantSession.cancelSession()

        // Dani is the assistant: her reply while the phone is locked asks it for the lock-screen chat.
        val assistant = Robolectric.buildService(DaniVoiceInteractionService::class.java).create().also { services += it }.get()
        assistant.onReady()
        pc.call("POST", "/api/dani/message", JSONObject().put("text", "remind me at nine").put("cid", ""))
        waitFor(20, "the lock-screen chat") { shadowOf(assistant).lastSessionBundle != null }
        val args = shadowOf(assistant).lastSessionBundle!!
        assertTrue(args.getBoolean("lockscreen_chat_wake"))
        val handoff = shadowOf(showSession(args)).lastAssistantActivityIntent!!
        assertTrue(handoff.getBooleanExtra("lockscreen_chat_wake", false))
        val card = openCard(handoff)
        assertTrue(shadowOf(card).showWhenLocked)
        assertTrue(shadowOf(card).turnScreenOn)

        // "Open app" first asks to unlock; once unlocked the app opens.
        button(card, "Open app").performClick()
        idle()
        assertFalse(card.isFinishing)
        shadowOf(km).setKeyguardLocked(false)
        idle()
        assertEquals(MainActivity::class.java.name, shadowOf(card).nextStartedActivity.component?.className)
        assertTrue(card.isFinishing)
    }

    @Test
    fun aWakeFromTheComputerOpensThePassiveOverlay() {
        val pc = pair("pc-wake")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Dani is the assistant and runs in the background, linked to the computer.
        val assistant = Robolectric.buildService(DaniVoiceInteractionService::class.java).create().also { services += it }.get()
        assistant.onReady()
        // A phone is up far longer than the 900 ms kept between two overlays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        services += Robolectric.buildService(DaniVoiceService::class.java,
            Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG)).create().startCommand(0, 1)
        waitFor(20, "the live link") { pc.state().getInt("ws_open") >= 1 }
        waitFor(10, "the first poll") { VoiceStateStore.state.state == "idle" }
        // The service's own start is no wake: no overlay opened.
        val before = shadowOf(assistant).lastSessionBundle
        assertNull(before)

        pc.call("POST", "/__test/push", JSONObject().put("event", JSONObject().put("type", "wake")))
        waitFor(20, "the passive overlay") { shadowOf(assistant).lastSessionBundle !== before }
        val args = shadowOf(assistant).lastSessionBundle!!
        assertTrue(args.getBoolean("passive_wake_overlay"))

        val handoff = shadowOf(showSession(args)).lastAssistantActivityIntent!!
        assertTrue(handoff.getBooleanExtra("passive_wake_overlay", false))
        val card = openCard(handoff)
        assertTrue(texts(card).any { it.startsWith("Listening") })
    }

    @Test
    fun voiceFromTheComposerTheOverlayAndTheCardReachesTheComputer() {
        val pc = pair("pc-voice")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Dani runs in the background (the default), linked to the computer.
        services += Robolectric.buildService(DaniVoiceService::class.java,
            Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG)).create().startCommand(0, 1)
        waitFor(20, "the live link") { pc.state().getInt("ws_open") >= 1 }
        var heard = 0
        var answers = 0
        fun heardFrom(what: String) {
            waitFor(20, "microphone audio from $what") { pc.state().getInt("audio_bytes") > heard }
            heard = pc.state().getInt("audio_bytes")
            // The user stops talking; the computer answers, and the phone is quiet again before
            // the next try (a tap while Dani speaks does not start listening).
            AssistantSession.cancelSession()
            waitFor(20, "the answer to $what") {
                val s = VoiceStateStore.state
                s.messages.count { it.text.startsWith("[Dani stand-in] Heard") } > answers &&
                    !s.isSpeaking && !s.isAwake && s.state != "listening" && s.state != "thinking"
            }
            answers += 1
            heard = pc.state().getInt("audio_bytes")
            // A new start waits out the 1.2 s after the last wake (on the test's clock).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        }

        // The card: the assist gesture opens it listening.
        openCard(Intent(app, AssistActivity::class.java).putExtra("from_voice_session", true))
        heardFrom("the card")

        // The overlay: the session's own composer bar when the card cannot be opened. Shown for a
        // wake it does not listen by itself; its microphone starts the question.
        app.packageManager.setComponentEnabledSetting(ComponentName(app, AssistActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0)
        shadowOf(app).checkActivities(true)
        val wake = Bundle().apply { putBoolean("passive_wake_overlay", true) }
        val session = Robolectric.buildService(DaniAssistSessionService::class.java).create().also { services += it }.get()
            .onNewSession(wake) as VoiceOverlaySession
        shadowOf(session).setStartAssistantActivityException(RuntimeException("no assistant activity"))
        shadowOf(session).create()
        ReflectionHelpers.callInstanceMethod<Any>(session, "doShow",
            ClassParameter.from(Bundle::class.java, wake), ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(Class.forName("com.android.internal.app.IVoiceInteractionSessionShowCallback"), null))
        idle()
        assertEquals(heard, pc.state().getInt("audio_bytes"))
        val bar = session.promptView!!
        bar.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        bar.layout(0, 0, 1080, bar.measuredHeight)
        // A tap on the microphone at the bar's right end.
        val x = bar.width - 60f
        val y = bar.height / 2f
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        heardFrom("the overlay")
        shadowOf(app).checkActivities(false)
        app.packageManager.setComponentEnabledSetting(ComponentName(app, AssistActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0)

        // The composer of the full app.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { cards += it }.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        main.btnComposerMic.performClick()
        heardFrom("the composer")
    }

    @Test
    fun theCurrentScreenIsAttachedFromTheAssistantAndAskedAbout() {
        val pc = pair("pc-screen")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val session = showSession(Bundle())
        // Android hands the session a picture of the screen; the card picks it up.
        session.onHandleScreenshot(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
        val card = openCard(shadowOf(session).lastAssistantActivityIntent!!)
        button(card, "Ask about this screen").performClick()
        waitFor(10, "the screen to be attached") { texts(card).contains("Screen attached ✓") }

        typeQuestion(card, "what is on my screen")
        waitFor(20, "the picture at the computer") {
            val uploads = pc.state().getJSONArray("uploads")
            uploads.length() > 0 && uploads.getJSONObject(0).toString().contains("what is on my screen")
        }
        waitFor(20, "the reply on the card") { reply(card) != null }
        assertTrue(texts(card).contains("Ask about this screen"))
    }

    @Test
    fun aSpokenQuestionAboutTheAttachedScreenSendsItWithItsUploadRow() {
        val pc = pair("pc-screen-voice")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The answer is read on the computer, so the phone does not listen for a follow-up.
        PairingStore.getPrefs(app).edit().putBoolean("play_on_phone", false).apply()
        services += Robolectric.buildService(DaniVoiceService::class.java,
            Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG)).create().startCommand(0, 1)
        waitFor(20, "the live link") { pc.state().getInt("ws_open") >= 1 }
        val session = showSession(Bundle())
        session.onHandleScreenshot(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888))
        val card = openCard(shadowOf(session).lastAssistantActivityIntent!!)
        button(card, "Ask about this screen").performClick()
        waitFor(10, "the screen to be attached") { texts(card).contains("Screen attached ✓") }
        waitFor(20, "the question being heard") { pc.state().getInt("audio_bytes") > 0 }

        // The computer has the whole question: the picture goes with it, its row shown at once.
        pc.call("POST", "/__test/push", JSONObject().put("event", JSONObject().put("type", "voice_state").put("state", "thinking").put("transcript", "what is this")))
        val end = System.currentTimeMillis() + 10000
        while (VoiceStateStore.state.pendingUploads.isEmpty()) if (System.currentTimeMillis() > end) throw AssertionError("no upload row")
        val s = VoiceStateStore.state
        assertEquals("thinking", s.state)
        assertEquals(listOf("what is this"), s.pendingUploads.map { it.captionText })
        waitFor(20, "the picture at the computer") {
            val uploads = pc.state().getJSONArray("uploads")
            uploads.length() > 0 && uploads.getJSONObject(0).getJSONObject("meta").getString("text") == "what is this"
        }
        waitFor(20, "the answer") { VoiceStateStore.state.messages.any { it.role != "user" && it.text.contains("what is this") } }
    }
}
