/*
 * Exercises the background voice service under Robolectric: each test brings DaniVoiceService up
 * through a ServiceController, either directly with an ACTION_START_BG intent or through the tile,
 * the assistant service or the card's callback. It then reads the outcome from the shadow service,
 * the notification manager and VoiceStateStore. Every controller is recorded in services so
 * tearDown can destroy it, and the static activeService fields are cleared so a later test cannot
 * see an earlier instance. The live-link tests save a pairing with a StandIn and call
 * ApiClient.reset before the service starts, then poll the StandIn's state() with waitFor.
 */
package com.cysarel

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.service.quicksettings.Tile
import app.ui2.ApiClient
import app.ui2.AssistCallback
import app.ui2.AssistantSession
import app.ui2.PairingStore
import app.ui2.StandIn
import app.ui2.VoiceStateStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.json.JSONObject
import java.util.Base64
import java.time.Duration

/** The background voice service, its notification, the tile and the system events it hears. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Every service and tile controller a test creates; entries are removed by the tests that
     * destroy a service themselves, so tearDown never destroys one twice.
     */
    private val services = ArrayList<ServiceController<*>>()
    /**
     * StandIns created by tests, closed in tearDown only after the services that used them are
     * destroyed.
     */
    private val standIns = ArrayList<StandIn>()

    @Before
    fun freshState() {
        freshVoiceState()
        // Grants the microphone permission before any test starts the voice service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        // Destroys in reverse start order; runCatching keeps one failing destroy from skipping the
        // rest of the cleanup.
        services.reversed().forEach { runCatching { it.destroy() } }
        // The static activeService fields outlive a test, so they are cleared by hand.
        DaniVoiceService.activeService = null
        DaniVoiceInteractionService.activeService = null
        standIns.forEach { it.close() }
        endSync(null)
    }

    /**
     * Advances the main looper clock by 50 ms, running every task posted to run within that
     * window.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Polls on a real wall-clock deadline, e.g. seconds = 20 gives 20000 ms; because the check
     * runs before the deadline test, it always runs at least once.
     */
    private fun waitFor(seconds: Int, what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Idles first so callbacks the service posted to the main looper have run before check
            // looks at the state.
            idle()
            if (check()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            // Real sleep, giving threads outside the looper time to make progress between checks.
            Thread.sleep(50)
        }
    }

    /** The next start of the voice service the app asked Android for. */
    private fun startedVoiceServiceIntent(): Intent? =
        generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DaniVoiceService::class.java.name }

    /** Starts the voice service with [intent] as Android would: create, then the start command. */
    private fun startVoiceService(intent: Intent): DaniVoiceService {
        // The start id is services.size + 1, so the first service started in a test gets 1.
        val c = Robolectric.buildService(DaniVoiceService::class.java, intent).create().startCommand(0, services.size + 1)
        services += c
        return c.get()
    }

    /**
     * Null when the notification or its extras are missing, which fails the equality checks below
     * rather than throwing.
     */
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    @Test
    fun foregroundNotificationShowsTheStateAndItsStopActionStopsTheService() {
        val svc = startVoiceService(Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG))
        val nm = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        // No idle runs between updateState and the title check, so the notification must already
        // be rebuilt when updateState returns.
        VoiceStateStore.updateState { it.copy(state = "thinking", isAwake = false) }
        assertEquals("Thinking", title(shadowOf(nm).getNotification(shadowOf(svc).lastForegroundNotificationId)))
        VoiceStateStore.updateState { it.copy(state = "speaking", isSpeaking = true) }
        assertEquals("Speaking", title(shadowOf(nm).getNotification(shadowOf(svc).lastForegroundNotificationId)))

        // The "Stop service" button sends its intent back to the service.
        val stop = shadowOf(nm).getNotification(shadowOf(svc).lastForegroundNotificationId).actions.single()
        assertEquals("Stop service", stop.title.toString())
        // savedIntent is the Intent wrapped inside the PendingIntent, so it can be delivered by
        // hand.
        val stopIntent = shadowOf(stop.actionIntent).savedIntent
        // withIntent on the same controller delivers the stop intent to the running instance
        // rather than creating a new service.
        services.last().withIntent(stopIntent).startCommand(0, 9)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertTrue(shadowOf(svc).isForegroundStopped)
        // Android destroys a service that stopped itself.
        services.removeAt(services.size - 1).destroy()
        // After destroy, both the saved setting and the shared state report the service off.
        assertFalse(PairingStore.isVoiceNotifyServiceEnabled(app))
        assertFalse(VoiceStateStore.state.serviceEnabled)
        assertFalse(VoiceStateStore.state.serviceRunning)
    }

    @Test
    fun aReplyStreamedOverTheLiveLinkPlaysOnThePhone() {
        val pc = StandIn().also { standIns += it }
        PairingStore.savePairing(app, "Desk", pc.url, "", "", pc.token, "pc-stream", pc.key)
        // Called after savePairing and before the service starts.
        ApiClient.reset()
        var played = 0
        // Adds up the bytes written to any AudioTrack; the listener is static, so the finally
        // block must remove it.
        val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }
        ShadowAudioTrack.addAudioDataListener(speaker)
        try {
            startVoiceService(Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG))
            // Pushes are only sent once the StandIn reports an open live link; sent earlier, they
            // could be lost.
            waitFor(20, "the live link") { pc.state().getInt("ws_open") >= 1 }
            val started = System.currentTimeMillis()
            fun push(body: JSONObject) = pc.call("POST", "/__test/push", body)
            // Stream 77 at 16000 Hz, then two chunks of 3200 bytes and an end event.
            push(JSONObject().put("event", JSONObject().put("type", "tts_stream_start").put("tts_id", 77).put("sample_rate", 16000)))
            repeat(2) { push(JSONObject().put("binary_b64", Base64.getEncoder().encodeToString(ByteArray(3200) { i -> (i % 50).toByte() }))) }
            push(JSONObject().put("event", JSONObject().put("type", "tts_stream_end")))
            // Done when the StandIn's tts_states holds an entry for id 77 whose playing flag is
            // false.
            waitFor(20, "the stream to play out") {
                val states = pc.state().getJSONArray("tts_states")
                (0 until states.length()).any { states.getJSONObject(it).let { s -> s.optInt("tts_id") == 77 && !s.optBoolean("playing") } }
            }
            // 2 × 3200 = 6400 bytes, so every pushed byte reached the speaker exactly once.
            assertEquals(6400, played)
            // The end of the stream ends its playback; no wait for more chunks.
            assertTrue(System.currentTimeMillis() - started < 10000)
        } finally {
            ShadowAudioTrack.removeAudioDataListener(speaker)
        }
    }

    @Test
    fun tileShowsTheBackgroundServiceAndTogglesIt() {
        // Starts from the setting off, so the tile must first show inactive.
        PairingStore.getPrefs(app).edit().putBoolean("voice_notify_service_v2", false).apply()
        val tileController = Robolectric.buildService(DaniTileService::class.java).create()
        services += tileController
        val tile = tileController.get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Background off", tile.qsTile.subtitle)

        // On: the setting is saved and the service is asked to start in the background.
        tile.onClick()
        assertTrue(PairingStore.isVoiceNotifyServiceEnabled(app))
        // Robolectric only records the start request; startVoiceService below actually runs the
        // service.
        val start = startedVoiceServiceIntent()!!
        assertEquals(DaniVoiceService.ACTION_START_BG, start.action)
        startVoiceService(start)
        // Called again so the tile re-reads the now running service.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Running in background", tile.qsTile.subtitle)

        // Off: the running service shuts itself down.
        val svc = DaniVoiceService.activeService!!
        tile.onClick()
        assertFalse(PairingStore.isVoiceNotifyServiceEnabled(app))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // Checked without another onStartListening, so the click itself refreshes the tile.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun screenChargingAndNetworkChangesReachTheSession() {
        val pc = StandIn().also { standIns += it }
        PairingStore.savePairing(app, "Desk", pc.url, "", "", pc.token, "pc-power", pc.key)
        ApiClient.reset()
        startVoiceService(Intent(app, DaniVoiceService::class.java).setAction(DaniVoiceService.ACTION_START_BG))

        // Screen off on battery: the wake word hibernates; plugged in, it listens again.
        val pm = shadowOf(app.getSystemService(PowerManager::class.java)!!)
        // Set before the broadcast so that any PowerManager reads during handling see the screen
        // as off.
        pm.setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(VoiceStateStore.state.screenHibernating)
        // 80 of 100, plugged into AC: charging, so hibernation lifts even with the screen off.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        idle()
        assertFalse(VoiceStateStore.state.screenHibernating)
        assertTrue(DaniVoiceService.activeService!!.isCharging)
        // No EXTRA_PLUGGED and 10 of 100: on battery with the screen still off, so the wake word
        // hibernates again.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        idle()
        assertTrue(VoiceStateStore.state.screenHibernating)
        pm.setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        // Screen on, but 10 % on battery: the wake word waits for power.
        assertFalse(VoiceStateStore.state.screenHibernating)
        // The screen is on, so this is no longer hibernation, but the low battery pauses the wake
        // word.
        assertTrue(VoiceStateStore.state.batteryPaused)

        // Switching from one network to another opens a fresh live link to the computer.
        waitFor(15, "first live link") { pc.state().getJSONArray("ws_connects").length() >= 1 }
        val links = pc.state().getJSONArray("ws_connects").length()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // single() also asserts that the service registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        // Networks 100 and 101 are built through ReflectionHelpers because the Network(int)
        // constructor is not public API; the second onAvailable is the switch.
        callback.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 100)))
        callback.onAvailable(ReflectionHelpers.callConstructor(Network::class.java, ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, 101)))
        waitFor(15, "a new live link after the switch") { pc.state().getJSONArray("ws_connects").length() > links }
    }

    @Test
    fun runInBackgroundStartsWithTheAssistantAndStopsWhenTurnedOff() {
        PairingStore.getPrefs(app).edit().putBoolean("voice_notify_service_v2", false).apply()
        // The assistant service coming up starts nothing while the setting is off.
        val assistant = Robolectric.buildService(DaniVoiceInteractionService::class.java).create().also { services += it }.get()
        // With the setting off, onReady must leave no start request behind; the null check also
        // drains the queue.
        assistant.onReady()
        assertNull(startedVoiceServiceIntent())

        // Turned on from the card's options (the sheet hands the switch to this callback): the
        // service runs in the foreground and says so in the shared state.
        val cardController = Robolectric.buildActivity(AssistActivity::class.java,
            Intent(app, AssistActivity::class.java).putExtra("open_prompt", true)).setup()
        val card = cardController.get()
        // The card's switch turned on, the same call the options sheet would make.
        AssistCallback(card, 0).invoke(true)
        val svc = startVoiceService(startedVoiceServiceIntent()!!)
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        assertTrue(VoiceStateStore.state.serviceEnabled)
        assertTrue(VoiceStateStore.state.serviceRunning)

        // Android brings the assistant up again later: it restarts the background service.
        assistant.onReady()
        // A second onReady with the setting on asks for a background start again.
        assertEquals(DaniVoiceService.ACTION_START_BG, startedVoiceServiceIntent()!!.action)

        // Turned off: the service stops and the setting stays off.
        AssistCallback(card, 0).invoke(false)
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // services.last() is this service's controller, because it was the last one added; it is
        // removed so tearDown skips it.
        services.remove(services.last().also { it.destroy() })
        assertFalse(VoiceStateStore.state.serviceRunning)
        assertFalse(VoiceStateStore.state.serviceEnabled)
        assertFalse(PairingStore.isVoiceNotifyServiceEnabled(app))
        // The activity is destroyed here, because tearDown only handles services.
        cardController.destroy()
    }
}
