package com.cysarel

import android.content.Intent
import android.os.Looper
import app.ui2.AssistantSession
import app.ui2.DaniUiSnapshot
import app.ui2.StandIn
import app.ui2.VoiceStateStore
import app.ui2.VoiceWakeHelper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** What the MainActivity tests share: start the screen as the launcher does, wait, and end a test. */

/** Starts MainActivity from [intent] (the launcher's by default) and runs it past the launch intro. */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = intent ?: app.packageManager.getLaunchIntentForPackage("com.cysarel")!!
    val controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    return controller
}

/** Runs the main looper while background threads talk to the stand-in. */
fun waitFor(what: String, seconds: Long = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(25)
    }
}

/** The poll loop is process-wide: it ends with each test, so the next test's loop meets no other. */
fun endSync(standIn: StandIn?) {
    AssistantSession.setSyncEnabled(RuntimeEnvironment.getApplication(), false)
    standIn?.close()
    val end = System.currentTimeMillis() + 10000
    while (Thread.getAllStackTraces().keys.any { it.name == "CysaRel-Poll" } && System.currentTimeMillis() < end) Thread.sleep(20)
}

/** A fresh voice state: the store, and the session and wake helper, which outlive each test (their clock starts again near zero). */
fun freshVoiceState() {
    // A reply an earlier test queued may still be spoken: it stops, and its run ends first.
    AssistantSession.stopPlayback(RuntimeEnvironment.getApplication())
    val end = System.currentTimeMillis() + 5000
    while (AssistantSession.speechRunning.get() && System.currentTimeMillis() < end) Thread.sleep(20)
    VoiceStateStore.state = DaniUiSnapshot()
    VoiceStateStore.listeners.clear()
    VoiceStateStore.busyCount.set(0)
    AssistantSession.lastWakeElapsed = 0L
    AssistantSession.nextStartAllowedMs = 0L
    AssistantSession.startGuard = false
    AssistantSession.resetTempSession(false)
    VoiceWakeHelper.lastTriggerTime = 0L
    // A spoken question of an earlier test may still wait for its follow-up.
    AssistantSession.voiceTaskPending = false
    AssistantSession.followUpActive = false
}
