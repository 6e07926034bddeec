/*
 * Runs one of five jobs chosen by mode: a long-running event polling loop, a state sync, a state
 * refresh, a conversation list sync, or a short vibration. The polling loop and the conversation
 * sync read and write shared fields on AssistantSession, such as lastSeq, sessionsSeq and
 * activeConversationId, from this worker thread. The polling loop sleeps on
 * AssistantSession.pollLock when polling is paused or a request fails, so a notify on that lock
 * wakes it early. The conversation sync clears syncInProgress when it ends, whether it finished
 * normally or threw.
 */
package app.ui2

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.ui.ViewHelpers

/** Background jobs selected by [mode]: event polling, state refreshes, conversation sync and a short haptic tick. */
class BackgroundWorker(val context: Context, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val ctx = context
                // Polling can block for long stretches, so the thread is lowered to background
                // priority before the loop starts.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                AssistantSession.startPolling(ctx)
                AssistantSession.syncConversations(ctx, true)
                // Resetting the cursor makes the first request use afterSeq 0, which selects a
                // zero-second wait below.
                AssistantSession.lastSeq = 0
                // Starting at 0 makes the first iteration that is allowed to poll run the periodic
                // update block at once, unless the device booted less than three minutes ago.
                var lastBackgroundSyncRealtime = 0L
                // Loops until AssistantSession.running is cleared; each pass either sleeps or
                // sends one pollEvents request.
                while (AssistantSession.running.get()) {
                    AssistantSession.updatePollState(ctx)
                    if (!AssistantSession.shouldPoll(ctx)) {
                        synchronized(AssistantSession.pollLock) {
                            // The condition is checked again under the lock so that the thread
                            // does not sleep if running was cleared or polling resumed in the
                            // meantime; otherwise it waits up to 30 s or until pollLock is
                            // notified, then re-evaluates.
                            if (AssistantSession.running.get() && !AssistantSession.shouldPoll(ctx)) {
                                try {
                                    AssistantSession.pollLock.wait(30000)
                                } catch (_: InterruptedException) {
                                }
                            }
                        }
                        continue
                    }
                    val nowRealtime = SystemClock.elapsedRealtime()
                    // After each three minutes of elapsed real time, measured only on passes that
                    // poll, the worker runs an update check, a patch refresh and a non-forced
                    // conversation sync.
                    if (nowRealtime - lastBackgroundSyncRealtime > 180000L) {
                        UpdateUtils.runBackgroundUpdate(ctx, false, null)
                        LivePatchManager.refreshPatch(ctx, false, null)
                        AssistantSession.syncConversations(ctx, false)
                        lastBackgroundSyncRealtime = nowRealtime
                    }
                    // Generation, conversation id and cursor are captured before the request, so
                    // the response can be matched against the state it was sent for.
                    val topic = AssistantSession.pollGeneration.get()
                    val requestedConvId = AssistantSession.activeConversationId
                    val afterSeq = AssistantSession.lastSeq
                    // Wait time in seconds sent to the server: 0 on the first request (afterSeq
                    // 0), 10 when longPoll is off and 20 when it is on; e.g. afterSeq 42 with
                    // longPoll true gives 20.
                    val waitSec = if (afterSeq == 0) 0
                        else if (!AssistantSession.longPoll) 10
                        else 20
                    val out = ApiClient.pollEvents(ctx, afterSeq, waitSec, requestedConvId, AssistantSession.clientId)
                    if (!AssistantSession.running.get()) break
                    // A newer poll generation makes this response stale.
                    if (AssistantSession.pollGeneration.get() != topic) continue
                    // A null result applies StateReducer4.setBusy and backs off for up to 2.2 s,
                    // waking early on a notify; the back-off is skipped when the generation
                    // changed meanwhile.
                    if (out == null) {
                        if (AssistantSession.pollGeneration.get() == topic) {
                            VoiceStateStore.updateState(StateReducer4.setBusy)
                        }
                        synchronized(AssistantSession.pollLock) {
                            if (AssistantSession.running.get() && AssistantSession.pollGeneration.get() == topic) {
                                try {
                                    AssistantSession.pollLock.wait(2200)
                                } catch (_: InterruptedException) {
                                }
                            }
                        }
                        continue
                    }
                    // With longPoll off, each response takes a partial wake lock that keeps the
                    // CPU running for 5.5 s. The lock is created once under wakeLockGuard and
                    // cached in turnWakeLock, and it is not reference counted, so repeated
                    // acquires need no matching releases. Failures are swallowed.
                    if (!AssistantSession.longPoll) {
                        synchronized(AssistantSession.wakeLockGuard) {
                            try {
                                val pm = ctx.applicationContext.getSystemService("power") as PowerManager
                                val lock = AssistantSession.turnWakeLock ?: pm.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK, "CysaRel:TurnAudioLock"
                                ).also {
                                    it.setReferenceCounted(false)
                                    AssistantSession.turnWakeLock = it
                                }
                                lock.acquire(5500L)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    // A missing sessions_seq yields -1 and is ignored; any other value that
                    // differs from the stored one is saved and starts a forced conversation sync.
                    val serverSessionsSeq = out.optInt("sessions_seq", -1)
                    if (serverSessionsSeq >= 0 && serverSessionsSeq != AssistantSession.sessionsSeq) {
                        AssistantSession.sessionsSeq = serverSessionsSeq
                        AssistantSession.syncConversations(ctx, true)
                    }
                    // Conversation id for this response, read through
                    // ViewHelpers.optTrimmedFallback with the keys active_cid and cid and an empty
                    // default.
                    val activeCidPoll = ViewHelpers.optTrimmedFallback(
                        out, "active_cid", "", "cid", "optString(...)")
                    val promotedFromNew = out.optBoolean("promoted_from_new", false)
                    val autoRoutedTurn = out.optBoolean("auto_routed", false)
                    // The server's conversation is adopted when the client was on "new" (at
                    // request time or now), or when the turn was promoted from new or auto-routed.
                    // The reported id must also be non-empty and neither "new" nor "*".
                    if ((requestedConvId == "new" ||
                            AssistantSession.activeConversationId == "new" ||
                            promotedFromNew ||
                            autoRoutedTurn) &&
                        activeCidPoll.isNotEmpty() &&
                        activeCidPoll != "new" &&
                        activeCidPoll != "*"
                    ) {
                        AssistantSession.adoptActiveConversation(ctx, requestedConvId, out)
                    } else if (AssistantSession.activeConversationId.isEmpty() &&
                        activeCidPoll.isNotEmpty() &&
                        activeCidPoll != "*"
                    ) {
                        // A client with no active conversation adopts any non-empty reported id
                        // except "*".
                        AssistantSession.adoptActiveConversation(ctx, requestedConvId, out)
                    }
                    // Ignore events that belong to another conversation.
                    if (AssistantSession.activeConversationId.isNotEmpty() &&
                        activeCidPoll.isNotEmpty() &&
                        activeCidPoll != "*" &&
                        activeCidPoll != AssistantSession.activeConversationId
                    ) {
                        // Skipping here leaves lastSeq unchanged, so the next poll uses the same
                        // cursor.
                        continue
                    }
                    // A missing seq reads as 0.
                    val seq = out.optInt("seq", 0)
                    // The server sequence went backwards: start over from the beginning.
                    if (seq in 1 until afterSeq) {
                        // E.g. afterSeq 50 with seq 12 resets all counters, while seq 0 or 50 does
                        // not; the next pass then polls with afterSeq 0.
                        AssistantSession.lastSeq = 0
                        AssistantSession.receivedCount = 0
                        AssistantSession.firstIndex = -1
                        AssistantSession.lastIndex = -1
                        continue
                    }
                    // A "same" response after the first poll only pushes a StateReducer built from
                    // serverSessionsSeq (possibly -1) and 1, and lastSeq does not advance.
                    if (out.optBoolean("same", false) && afterSeq > 0) {
                        VoiceStateStore.updateState(StateReducer(serverSessionsSeq, 1))
                        continue
                    }
                    // lastSeq only moves forward, so a seq of 0 or equal to the cursor leaves it
                    // as is; the payload is then handled either way.
                    if (seq > AssistantSession.lastSeq) AssistantSession.lastSeq = seq
                    AssistantSession.handlePollResult(ctx, out)
                }
            }
            // Modes 1 and 2 delegate directly to AssistantSession on this thread.
            1 -> AssistantSession.syncState(context)
            2 -> AssistantSession.refreshState(context)
            3 -> {
                val ctx = context
                try {
                    // syncAgain is cleared at the top of each pass, so a request that sets it
                    // during a fetch causes one more pass while running holds. Inside a do-while,
                    // continue jumps to that condition, so a failed or not-ok response ends the
                    // sync unless syncAgain was set meanwhile.
                    do {
                        AssistantSession.syncAgain = false
                        AssistantSession.lastSyncRealtime = SystemClock.elapsedRealtime()
                        // Requests up to 60 conversations; coerceIn keeps the limit within 1..200.
                        val payload = ApiClient.request(
                            ctx,
                            "GET",
                            "/api/dani/conversations" +
                                "?limit=" + 60.coerceIn(1, 200),
                            null,
                            true,
                            5500,
                            10000,
                        ) ?: continue
                        if (!payload.optBoolean("ok", false)) continue
                        val conversations = ApiClient.parseConversations(payload)
                        val syncSeq = payload.optInt("sessions_seq", -1)
                        if (syncSeq >= 0) AssistantSession.sessionsSeq = syncSeq
                        val now = SystemClock.elapsedRealtime()
                        val arrCids = ApiClient.pinnedCids(payload)
                        // Local pins not yet pushed are dirty, and the client's list wins. A
                        // change made within the last 6 s that is not dirty counts as fresh: the
                        // server's list is not applied, so a slightly stale response cannot undo
                        // it.
                        val localPinnedDirty = PairingStore.isPinnedSyncDirty(ctx)
                        val localPinnedFresh = !localPinnedDirty && AssistantSession.lastPinChangeAt > 0 &&
                            (now - AssistantSession.lastPinChangeAt) in 0..6000L

                        if (localPinnedDirty) {
                            // Dirty local pins are pushed, with the server's pinned_cids list
                            // passed along.
                            AssistantSession.pushPinnedConversations(arrCids, ctx)
                        } else if (!localPinnedFresh) {
                            // Local pins are not cleared when the server omits them.
                            if (arrCids != null) {
                                PairingStore.savePinnedConversationIds(arrCids, ctx)
                            } else if (conversations.any { it.pinned }) {
                                // Without pinned_cids, pinned flags on the rows are merged. Ids
                                // already stored keep their local order, other server-pinned ids
                                // follow in list order, and local ids the server no longer pins
                                // are dropped. E.g. local [b, x, a] with server pins a, b, c gives
                                // [b, a, c].
                                val local = PairingStore.loadPinnedConversationIds(ctx)
                                val serverPinned = conversations.filter { it.pinned }
                                val serverById = HashSet<String>(serverPinned.map { it.cid })
                                val merged = ArrayList<String>(serverById.size)
                                for (cid in local) {
                                    if (serverById.remove(cid)) merged.add(cid)
                                }
                                for (c in conversations) {
                                    if (c.pinned && serverById.remove(c.cid)) {
                                        merged.add(c.cid)
                                    }
                                }
                                PairingStore.savePinnedConversationIds(merged, ctx)
                            }
                        }

                        // Reloaded so the rows reflect whatever the branches above stored.
                        val pinnedIds = PairingStore.loadPinnedConversationIds(ctx)
                        val pinnedSet = pinnedIds.toSet()

                        // An auto-route toggle changed locally within the last 3 s wins over the
                        // server's auto_route_pinned, like the 6 s window for pins.
                        val autoRouteFresh = AssistantSession.autoRouteChangedAt > 0 &&
                            (now - AssistantSession.autoRouteChangedAt) in 0..3000L
                        // A missing key leaves the local setting untouched, and the value is
                        // written only when it differs.
                        if (payload.has("auto_route_pinned") && !autoRouteFresh) {
                            val pinnedEnabled = payload.optBoolean("auto_route_pinned", true)
                            if (pinnedEnabled != PairingStore.isAutoRoutePinned(ctx)) {
                                PairingStore.setAutoRoutePinned(ctx, pinnedEnabled)
                            }
                        }
                        val autoRoute = PairingStore.isAutoRoutePinned(ctx)

                        // The server's active_cid becomes active only when no conversation is
                        // active; its title is stored too when present.
                        if (AssistantSession.activeConversationId.isEmpty()) {
                            val activeCidInit = payload.optString("active_cid", "").trim()
                            val activeTitleInit = payload.optString("active_conv_title", "").trim()
                            if (activeCidInit.isNotEmpty()) {
                                AssistantSession.activeConversationId = activeCidInit
                                if (activeTitleInit.isNotEmpty()) AssistantSession.activeConversationTitle = activeTitleInit
                                PairingStore.setActiveConversation(ctx, activeCidInit, AssistantSession.activeConversationTitle)
                            }
                        }

                        val currentActive = AssistantSession.activeConversationId
                        val rows = ArrayList<DaniConversationItem>(conversations.size)
                        for (conv in conversations) {
                            val isActive = currentActive.isNotEmpty() && conv.cid == currentActive
                            // A row is pinned if the stored list has it. When no pinned_cids was
                            // sent and local pins are neither dirty nor fresh, the server's own
                            // flag also counts.
                            val pinned =
                                pinnedSet.contains(conv.cid) ||
                                    (!localPinnedDirty && !localPinnedFresh && !payload.has("pinned_cids") && conv.pinned)
                            // The active row gets zero unread.
                            rows.add(
                                conv.copy(
                                    pinned = pinned,
                                    unreadCount = if (isActive) 0 else conv.unreadCount,
                                    active = isActive,
                                )
                            )
                        }

                        // For a real active conversation the title is refreshed from its row. For
                        // "new" with a blank title, a localized default is set, with the English
                        // text used when Localizer has no context.
                        if (currentActive.isNotEmpty() && currentActive != "new") {
                            val activeTitle = rows.firstOrNull { it.cid == currentActive }?.title
                                ?.trim().orEmpty()
                            if (activeTitle.isNotEmpty() && activeTitle != AssistantSession.activeConversationTitle) {
                                AssistantSession.activeConversationTitle = activeTitle
                                PairingStore.setActiveConversation(ctx, currentActive, activeTitle)
                            }
                        } else if (currentActive == "new" && AssistantSession.activeConversationTitle.isBlank()) {
                            val appContext = Localizer.appContext
                            AssistantSession.activeConversationTitle = if (appContext != null) {
                                Localizer.localize(appContext, "Cuộc trò chuyện mới", "New conversation")
                            } else {
                                "New conversation"
                            }
                        }

                        // The total skips the active row and clamps negatives to 0, e.g. rows with
                        // 3 and -1 unread give 3. The server's unread_total replaces it only when
                        // the server's active_cid equals the local one.
                        val unread = rows.sumOf { if (it.cid == currentActive) 0 else it.unreadCount.coerceAtLeast(0) }
                        val unreadServer = if (payload.has("unread_total") &&
                            currentActive == payload.optString("active_cid", "").trim()
                        ) payload.optInt("unread_total", unread).coerceAtLeast(0)
                        else unread
                        // Running ids keep row order, and each appears once.
                        val runningIds = LinkedHashSet<String>()
                        for (row in rows) {
                            if (row.running && row.cid.isNotEmpty()) runningIds.add(row.cid)
                        }
                        // Rows are cached before being pushed to the state store, together with
                        // syncSeq, which may be -1.
                        PairingStore.saveConversationsCache(rows, ctx)
                        VoiceStateStore.updateState(
                            StateCopier(rows, pinnedIds, autoRoute, unreadServer, runningIds, syncSeq)
                        )
                    } while (AssistantSession.syncAgain && AssistantSession.running.get())
                } catch (_: Throwable) {
                } finally {
                    // Runs even when an exception, swallowed above, ended the sync.
                    AssistantSession.syncInProgress.set(false)
                }
            }
            else -> {
                // Any other mode plays a short tick: the predefined tick on API 29+, an 18 ms
                // one-shot at default amplitude on 26–28, and the deprecated 18 ms call below
                // that. API 31+ gets the vibrator through VibratorManager. A missing vibrator does
                // nothing, and exceptions are swallowed.
                val sdk = Build.VERSION.SDK_INT
                try {
                    val ctx = context
                    val vibrator = if (sdk >= Build.VERSION_CODES.S) {
                        (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                            ?.defaultVibrator
                    } else {
                        @Suppress("DEPRECATION")
                        ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    }
                    when {
                        sdk >= Build.VERSION_CODES.Q -> vibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                        sdk >= Build.VERSION_CODES.O -> vibrator?.vibrate(
                            VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE))
                        else -> @Suppress("DEPRECATION") vibrator?.vibrate(18)
                    }
                } catch (_: Throwable) {
                }
            }
        }
    }
}
