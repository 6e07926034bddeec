/*
 * A self-reposting tick on AssistantSession.handler with two modes. Mode 0 runs the listening
 * countdown. While audio is neither playing nor paused, it publishes the remaining seconds every
 * 250 ms. Once the deadline passes, it ends listening and recording, clears the countdown and
 * restarts the wake word. While audio plays or is paused, it pushes the deadline out and rechecks
 * every 300 ms. Any other mode reports progress every 33 ms for the current playbackId. It reads
 * the frame position under AssistantSession.lock, falls back to elapsed time, and estimates the
 * total while it is unknown.
 */
package app.ui2

import android.content.Context
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.os.SystemClock
import java.util.concurrent.locks.ReentrantLock
import kotlin.math.max

class PlaybackTicker(private val mode: Int) : Runnable {
    override fun run() {
        if (mode == 0) {
            // Counts down the listening window; the deadline is pushed back while audio plays or is paused.
            val deadline: Long = AssistantSession.listenDeadline
            // A zero deadline means no countdown, so the tick ends without reposting.
            if (deadline > 0L) {
                val now: Long = SystemClock.elapsedRealtime()
                if (!AssistantSession.playing && !AssistantSession.paused) {
                    if (now >= deadline) {
                        AssistantSession.listenDeadline = 0L
                        if (now >= AssistantSession.statusHoldUntil) {
                            if (VoiceStateStore.state.state != "thinking") {
                                AssistantSession.thinkingSince = 0L
                            }
                        }
                        AssistantSession.followUpActive = false
                        AssistantSession.pendingFollowUp = null
                        AssistantSession.stopListening(true)
                        AssistantSession.stopRecording(true)
                        VoiceStateStore.updateState(StateUpdates.clearCountdown)
                        AssistantSession.refreshNotification(AssistantSession.appContext)
                        VoiceActions.checkTempSession()
                        val context: Context? = AssistantSession.appContext
                        if (context != null) {
                            AssistantSession.startWakeService(context)
                        }
                        AssistantSession.restartWakeWord()
                    } else {
                        // Rounds up to whole seconds and clamps to 1..15: 2300 ms left gives (2300
                        // + 999) / 1000 = 3.
                        val seconds: Int = ((deadline - now + 999L) / 1000L).toInt().coerceIn(1, 15)
                        VoiceStateStore.updateState(CountdownUpdate(seconds, 0))
                        AssistantSession.handler.postDelayed(this, 250L)
                    }
                } else {
                    // max keeps a later deadline; otherwise it becomes at least 10200 ms after
                    // now, so the window cannot expire during audio.
                    AssistantSession.listenDeadline = max(deadline, now + 10200L)
                    AssistantSession.refreshNotification(AssistantSession.appContext)
                    AssistantSession.handler.postDelayed(this, 300L)
                }
            }
            return
        }
        val id: Int = AssistantSession.playbackId
        // Stops reposting when playback ended, the id is not positive, or canTick rejects the
        // generations.
        if (id <= 0 || !AssistantSession.playing || !AssistantSession.canTick(AssistantSession.speechGeneration, AssistantSession.currentGeneration)) {
            return
        }
        // bufferMs serves as the frame rate here, floored at 8000; at 24000 the latency is 24000 *
        // 240 / 1000 = 5760 frames.
        val sampleRate: Long = if (AssistantSession.bufferMs < 8000) 8000L else AssistantSession.bufferMs.toLong()
        // Output latency in frames, subtracted from the raw playback head position.
        val latencyFrames: Int = (sampleRate * 240L / 1000L).toInt()
        var trackFrame: Int = -1
        val lock: ReentrantLock = AssistantSession.lock
        // tryLock keeps the tick from blocking; if the lock is busy, the elapsed-time fallback
        // below is used.
        if (lock.tryLock()) {
            try {
                val activeTrack: AudioTrack? = AssistantSession.track
                if (activeTrack != null && activeTrack.getState() == 1 && AssistantSession.playbackId == id) {
                    val ts: AudioTimestamp = AssistantSession.timestamp
                    // A valid timestamp is extrapolated by the time since it was taken, capped at
                    // 0.5 s: 100 ms later at 24000 adds 2400 frames.
                    val timestampFrame: Int = if (activeTrack.getTimestamp(ts)
                        && ts.framePosition >= 0L
                        && ts.nanoTime > 0L) {
                        val nanos: Long = System.nanoTime() - ts.nanoTime
                        val dtMs: Long = nanos.coerceIn(0L, 500_000_000L) * sampleRate / 1_000_000_000L
                        (ts.framePosition + dtMs).coerceIn(0L, 2_147_483_647L).toInt()
                    } else {
                        val head: Int = activeTrack.getPlaybackHeadPosition()
                        if (head >= 0) (head - latencyFrames).coerceAtLeast(0) else -1
                    }
                    if (timestampFrame >= 0) {
                        // maxFrame only grows, so reported progress never moves backwards between
                        // ticks.
                        AssistantSession.maxFrame = max(AssistantSession.maxFrame, timestampFrame)
                        trackFrame = AssistantSession.maxFrame
                    }
                }
            } catch (_error: Throwable) {
                trackFrame = -1
            } finally {
                lock.unlock()
            }
        }
        val localFrame: Int = if (trackFrame >= 0) {
            (AssistantSession.offsetFrames + trackFrame).coerceAtLeast(0)
        } else {
            // Fallback: time since startTime minus the same 240 ms, converted to frames.
            val elapsedMs: Long = (SystemClock.elapsedRealtime() - AssistantSession.startTime - 240L).coerceAtLeast(0L)
            val fallback: Int = (elapsedMs * sampleRate / 1000L).toInt()
            val safeFallback: Int = fallback.coerceAtLeast(0)
            val nextMax: Int = max(AssistantSession.maxFrame, safeFallback)
            if (AssistantSession.playbackId == id) {
                AssistantSession.maxFrame = nextMax
            }
            (nextMax + AssistantSession.offsetFrames).coerceAtLeast(0)
        }
        // Until a declared length exists, totalFrames is stretched so the current frame sits at
        // 90%: frame 9000 against a total of 9000 gives a new total of 10000.
        if (!AssistantSession.totalKnown) {
            val totalLock: ReentrantLock = AssistantSession.lock
            if (totalLock.tryLock()) {
                try {
                    if (AssistantSession.playbackId == id && !AssistantSession.totalKnown) {
                        val declared: Int = AssistantSession.frameMap[id] ?: 0
                        if (declared > 0) {
                            // The frameMap value is treated as milliseconds and converted to
                            // frames at the same rate.
                            AssistantSession.totalFrames = max(1, (declared * sampleRate / 1000L).toInt())
                            AssistantSession.totalKnown = true
                        } else if (localFrame >= (AssistantSession.totalFrames * 0.9f).toInt()) {
                            AssistantSession.totalFrames = max(AssistantSession.totalFrames, (localFrame / 0.9f).toInt())
                        }
                    }
                } finally {
                    totalLock.unlock()
                }
            }
        }
        val inferredDuration: Int = AssistantSession.totalFrames.coerceAtLeast(1)
        val localRatio: Float = localFrame.toFloat() / inferredDuration.toFloat()
        // An unknown total caps progress at 0.95, so the bar cannot show completion early.
        val progress: Float = if (AssistantSession.totalKnown) {
            localRatio.coerceIn(0f, 1f)
        } else {
            localRatio.coerceIn(0f, 0.95f)
        }
        StateBroadcaster.notifyListeners(id, progress, true)
        // Reposts only while the same playback is still active.
        if (AssistantSession.playbackId == id && AssistantSession.playing && AssistantSession.canTick(AssistantSession.speechGeneration, AssistantSession.currentGeneration)) {
            AssistantSession.handler.postDelayed(this, 33L)
        }
    }
}
