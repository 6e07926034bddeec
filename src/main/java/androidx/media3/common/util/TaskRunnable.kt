/*
 * Runs one of several jobs chosen by kind, casting the three untyped constructor slots to whatever
 * that kind expects. Kinds 5 and 6 are the writer and reader halves of one WebSocket connection.
 * Both loop only while the client reports connected and still holds the socket captured in the
 * shared ObjectRef, and each passes that socket to closeSocket on exit. Kinds 7 and 11 make
 * ApiClient calls and hand the outcome to the UI thread through runOnUiThread. Kinds 8 to 14
 * update views or forward to MainActivity, and any other kind builds a download link and posts it.
 */
package androidx.media3.common.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.cysarel.MainActivity
import app.ui2.ApiClient
import app.ui2.AudioChunkEvent
import app.ui2.AudioDataEvent
import app.ui2.AudioPayloadEvent
import app.ui2.IdleEvent
import app.ui2.OpenUrlTask
import app.ui2.PairingStore
import app.ui2.SessionDrawer
import app.ui2.UpdateUtils
import app.ui2.VoiceStateStore
import app.ui2.WebSocketClient
import app.ui2.BrainSourceSectionHolder
import app.ui2.DispatchTask
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Runnable shared by several call sites. [kind] selects the task; the captured values are the
 * constructor params.
 */
class TaskRunnable(val ref2: Any?, val ref1: Any?, val ref3: Any?, val kind: Int) : Runnable {

    /**
     * A slot holding the wrong type for its kind throws ClassCastException from the first cast,
     * and nothing here catches it, since even the WebSocket branches cast before entering their
     * try blocks.
     */
    override fun run() {
            when (kind) {
                5 -> { // WebSocketClient writer loop
                    // Sole outbound writer. Waits up to 22 s on sendQueue, emits a ping frame on
                    // timeout, writes queued frames, and stops after a close frame or any error.
                    val socketRef = ref1 as Ref.ObjectRef<*>
                    val client = ref2 as WebSocketClient
                    val out = ref3 as BufferedOutputStream
                    // The socket is taken from the ObjectRef only once, so when the client later
                    // holds a different socket, the identity test in the loop condition stops this
                    // writer before it writes to the new connection.
                    val socket = socketRef.element as Socket?
                    val maskKey = ByteArray(4)
                    // Both scratch arrays are allocated once and passed to every writeFrame call,
                    // so the same buffers serve all frames this loop sends.
                    val headerScratch = ByteArray(14)
                    try {
                        // A null captured socket makes the !! throw on the first check; the catch
                        // absorbs it and the final close is skipped.
                        while (client.connected.get() && client.socket === socket && !socket!!.isClosed) {
                            // poll returns as soon as an event arrives and returns null only after
                            // 22 s of silence, which selects the keepalive branch; an event of a
                            // type not tested below is taken from the queue and dropped.
                            val event = client.sendQueue.poll(22L, TimeUnit.SECONDS)
                            if (event == null) {
                                // Ping after 22 s without outbound traffic.
                                val pingJson = "{\"type\":\"ping\"}"
                                val bytes = pingJson.toByteArray(StandardCharsets.UTF_8)
                                // The keepalive is an ordinary text frame (opcode 1) with a JSON
                                // body, not a protocol ping control frame.
                                client.writeFrame(out, 1, bytes, bytes.size, maskKey, headerScratch)
                            } else if (event is AudioPayloadEvent) {
                                client.writeFrame(out, 1, event.data, event.data.size, maskKey, headerScratch)
                            } else if (event is AudioChunkEvent) {
                                // Binary frame (opcode 2) that sends only the first length bytes,
                                // so the chunk buffer may be larger than its payload.
                                client.writeFrame(out, 2, event.data, event.length, maskKey, headerScratch)
                            } else if (event is AudioDataEvent) {
                                // Opcode 10 is a pong; the reader queues an AudioDataEvent with
                                // the payload of each ping it receives, so this line returns that
                                // payload to the peer.
                                client.writeFrame(out, 10, event.data, event.data.size, maskKey, headerScratch)
                            } else if (event is IdleEvent) {
                                // Opcode 8 with an empty body is a close frame, and the break
                                // makes it the last frame this writer sends.
                                client.writeFrame(out, 8, ByteArray(0), 0, maskKey, headerScratch)
                                break
                            }
                        }
                    } catch (_: Throwable) {
                    }
                    // Runs the same way after a close frame, an error, a disconnect or a socket
                    // swap; it closes the socket this loop captured, not whatever socket the
                    // client holds now.
                    socket?.let { client.closeSocket(it, "writer_end") }
                }
                6 -> { // WebSocketClient reader loop
                    // Parses RFC 6455 frames off the wire. Handles fragmented messages, answers
                    // pings by queuing an AudioDataEvent echo, stops on a close frame, and enforces
                    // a 4 MiB cap so a bogus length header can't exhaust memory.
                    val socketRef = ref1 as Ref.ObjectRef<*>
                    val client = ref2 as WebSocketClient
                    val input = ref3 as BufferedInputStream
                    // Captured once, as in the writer, so a replaced client socket ends this loop
                    // at the next frame boundary.
                    val socket = socketRef.element as Socket?
                    val lengthScratch = ByteArray(8)
                    // State of the fragmented message being assembled.
                    var fragBuf: ByteArray? = null
                    // fragOpcode 0 marks that no fragmented message is open; fragLength counts the
                    // valid bytes in fragBuf, whose capacity may be larger.
                    var fragOpcode = 0
                    var fragLength = 0
                    try {
                        while (client.connected.get() && client.socket === socket && !socket!!.isClosed) {
                            // read returns -1 at end of stream, so a peer that shuts its side ends
                            // the loop without an exception.
                            val b1 = input.read()
                            if (b1 < 0) break
                            val b2 = input.read()
                            if (b2 < 0) break
                            // Example: a first byte of 0x81 gives fin true and opcode 1, and the
                            // three reserved bits are ignored; in b2 the top bit is the mask flag
                            // and the low seven bits are either the length or a marker for an
                            // extended length.
                            val fin = (b1 and 128) != 0
                            val opcode = b1 and 15
                            val masked = (b2 and 128) != 0
                            var payloadLength: Long = (b2 and 127).toLong()
                            
                            // 126 means a 16-bit big-endian length follows, so bytes 0x01 0x00
                            // give 256.
                            if (payloadLength == 126L) {
                                WebSocketClient.readFully(input, lengthScratch, 2)
                                payloadLength = ((lengthScratch[0].toInt() and 255) shl 8 or (lengthScratch[1].toInt() and 255)).toLong()
                            } else if (payloadLength == 127L) {
                                // 127 means a 64-bit big-endian length follows; a first byte with
                                // its top bit set shifts into the sign and yields a negative Long,
                                // which the next check rejects.
                                WebSocketClient.readFully(input, lengthScratch, 8)
                                var len = 0L
                                for (i in 0 until 8) {
                                    len = (len shl 8) or (lengthScratch[i].toLong() and 255L)
                                }
                                payloadLength = len
                            }
                            
                            // 4194304 is 4 MiB. A length that is too large or negative ends the
                            // whole connection, because the unread body leaves no frame boundary
                            // to resume from.
                            if (payloadLength < 0L || payloadLength > 4194304L) break
                            var maskKey: ByteArray? = null
                            // Masked and unmasked frames are both accepted; the four-byte key
                            // comes after the length and before the body.
                            if (masked) {
                                maskKey = ByteArray(4)
                                WebSocketClient.readFully(input, maskKey, 4)
                            }
                            // toInt cannot overflow because the length was capped at 4 MiB; a zero
                            // length gives an empty array, and the reads are skipped.
                            val payload = ByteArray(payloadLength.toInt())
                            if (payload.isNotEmpty()) {
                                WebSocketClient.readFully(input, payload, payload.size)
                                if (maskKey != null) {
                                    var i = 0
                                    while (i < payload.size) {
                                        // i and 3 cycles through key bytes 0 to 3, so byte 5 is
                                        // XORed with key[1], as RFC 6455 unmasking requires.
                                        payload[i] = (payload[i].toInt() xor maskKey[i and 3].toInt()).toByte()
                                        i++
                                    }
                                }
                            }
                            val plen = payload.size
                            // Opcodes are 0 continuation, 1 text, 2 binary, 8 close, 9 ping and 10
                            // pong; any other opcode matches no branch, and its frame is
                            // discarded.
                            when (opcode) {
                                0 -> { // FRAME_CONT — extend the in-flight fragmented message.
                                    // A continuation without a started message is ignored.
                                    if (fragBuf != null && fragOpcode != 0) {
                                        // A fragment that would take the total past 4 MiB is not
                                        // appended and fragLength stays the same, yet a final
                                        // fragment still delivers what was gathered.
                                        val newLen = fragLength + plen
                                        if (newLen <= 4194304) {
                                            var arr = fragBuf!!
                                            if (arr.size < newLen) {
                                                // Growth at least doubles: a 4096-byte buffer
                                                // holding 4000 bytes that receives 500 more becomes
                                                // 8192 bytes.
                                                arr = java.util.Arrays.copyOf(arr, kotlin.math.max(newLen, arr.size * 2))
                                                fragBuf = arr
                                            }
                                            System.arraycopy(payload, 0, arr, fragLength, plen)
                                            fragLength = newLen
                                        }
                                        if (fin) {
                                            // onFrame receives the buffer at full capacity, with
                                            // fragLength as the count of valid bytes; resetting
                                            // the three fields afterwards lets the next text or
                                            // binary frame start a new message.
                                            client.onFrame(fragBuf!!, fragOpcode, fragLength)
                                            fragBuf = null
                                            fragOpcode = 0
                                            fragLength = 0
                                        }
                                    }
                                }
                                1, 2 -> { // FRAME_TEXT / FRAME_BINARY
                                    if (fin) {
                                        client.onFrame(payload, opcode, plen)
                                    } else {
                                        // Start fragmented message. Pre-size to at least 4096
                                        // bytes so most fragments copy without growing.
                                        val initialCap = if (plen < 4096) 4096 else plen
                                        // copyOf pads with zeros up to initialCap, so a 100-byte
                                        // first fragment yields a 4096-byte buffer with fragLength
                                        // 100. A new non-final text or binary frame replaces any
                                        // message still open.
                                        fragBuf = java.util.Arrays.copyOf(payload, initialCap)
                                        fragOpcode = opcode
                                        fragLength = plen
                                    }
                                }
                                // This break leaves the while loop, not just the when, so the
                                // reader goes straight to closing its socket.
                                8 -> break // FRAME_CLOSE
                                // A ping's payload is queued for the writer, which sends it back
                                // as opcode 10.
                                9 -> client.sendQueue.offer(AudioDataEvent(payload))
                                // Pong frames are read and then discarded.
                                10 -> {
                                }
                            }
                        }
                    } catch (_: Throwable) {
                    }
                    // Closes with reason reader_end after end of stream, a close frame, a length
                    // over the cap, an error or a disconnect.
                    socket?.let { client.closeSocket(it, "reader_end") }
                }
                7 -> { // remove the PC, refresh the account, then report on the UI thread
                    val activity = ref2 as Activity
                    // ref1 holds the identifier given to removePc and ref3 the name passed on to
                    // the UI step; a null or blank ref1 skips removal.
                    val pcName = ref3 as String
                    
                    val appContext = activity.applicationContext
                    if (ref1 != null && !(ref1 as String).isBlank()) {
                        // Removal is tried only when an account session exists, and its failure is
                        // swallowed so that the ping and the UI report still follow.
                        if (PairingStore.hasAccountSession(appContext)) {
                            try {
                                ApiClient.removePc(appContext, ref1 as String)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    val j = try {
                        ApiClient.pingServer(appContext)
                    } catch (_: Throwable) {
                        // A throwing ping counts as not ok, so the report still runs.
                        null
                    }
                    // ok needs a non-null response whose ok field is true; a missing field reads
                    // as false.
                    var ok = j != null && j.optBoolean("ok", false)
                    
                    if (ok) {
                        try {
                            // Device registration and the account sync run only after a good ping,
                            // each in its own try block, so a failure in one does not stop the
                            // other.
                            ApiClient.registerDevice(appContext, null)
                        } catch (_: Throwable) {
                        }
                        try {
                            ApiClient.syncAccountQuietly(appContext)
                        } catch (_: Throwable) {
                        }
                    }
                    
                    // DispatchTask kind 6 gets the activity, ok and pcName on the UI thread, and
                    // it is posted whether or not any network call succeeded.
                    activity.runOnUiThread(DispatchTask(activity, ok, pcName, 6))
                }
                8 -> { // reset the animated view and select the target conversation
                    val drawer = ref1 as SessionDrawer
                    val sid = ref3 as String
                    val v = ref2 as View
                    // The view returns to its resting scale and offset before the selection
                    // changes.
                    v.scaleX = 1.0f
                    v.scaleY = 1.0f
                    v.translationY = 0.0f
                    
                    // The id is stored and the pending input cleared before onSelect runs, so the
                    // callback sees the drawer already on the new conversation; the current voice
                    // state is applied afterwards.
                    drawer.selectedCid = sid
                    drawer.pendingInput = ""
                    drawer.onSelect.invoke(sid)
                    drawer.applyVoiceState(VoiceStateStore.state)
                }
                9 -> { // refresh the section while its dialog is still shown
                    val activity = ref1 as Activity
                    val dialog = ref2 as Dialog
                    val holder = ref3 as BrainSourceSectionHolder
                    // If the dialog is no longer showing or the activity is finishing, the sync is
                    // skipped.
                    if (dialog.isShowing && !activity.isFinishing) {
                        holder.syncFromServerIfUntouched.invoke()
                    }
                }
                10 -> { // same as 9, for MainActivity
                    // Same as kind 9 except for this cast, which throws when ref1 is any other
                    // kind of Activity.
                    val activity = ref1 as MainActivity
                    val dialog = ref2 as Dialog
                    val holder = ref3 as BrainSourceSectionHolder
                    if (dialog.isShowing && !activity.isFinishing) {
                        holder.syncFromServerIfUntouched.invoke()
                    }
                }
                11 -> { // remove the PC, sync the account, then update the dialog on the UI thread
                    val activity = ref2 as Activity
                    val pcDialog = ref3 as Dialog
                    
                    val appContext = activity.applicationContext
                    // Same removal step as kind 7, with ref1 as the identifier; ref3 here is the
                    // dialog handed to the UI step.
                    if (ref1 != null && !(ref1 as String).isBlank()) {
                        if (PairingStore.hasAccountSession(appContext)) {
                            try {
                                ApiClient.removePc(appContext, ref1 as String)
                            } catch (_: Throwable) {
                            }
                        }
                    }
                    val j = try {
                        ApiClient.pingServer(appContext)
                    } catch (_: Throwable) {
                        null
                    }
                    val ok = j != null && j.optBoolean("ok", false)
                    
                    // Unlike kind 7, a good ping triggers only the account sync and no device
                    // registration.
                    if (ok) {
                        try {
                            ApiClient.syncAccountQuietly(appContext)
                        } catch (_: Throwable) {
                        }
                    }
                    
                    // DispatchTask kind 7 gets the dialog in place of a name and, as in kind 7, is
                    // posted whatever the outcome.
                    activity.runOnUiThread(DispatchTask(activity, ok, pcDialog, 7))
                }
                12 -> {
                    val dialog = ref1 as Dialog
                    val pairingText = ref3 as TextView
                    // Forwards the values unchanged: ref2 must be a BooleanRef, ref1 a Dialog and
                    // ref3 a TextView.
                    MainActivity.activatePairing(ref2 as Ref.BooleanRef, dialog, pairingText)
                }
                13 -> {
                    val setupState = ref1 as Context
                    val screenState = ref3 as MainActivity
                    // ref1 must be a Context, ref2 a zero-argument function and ref3 a
                    // MainActivity.
                    MainActivity.handleGoogleSignInResult(ref2 as () -> Unit, setupState, screenState)
                }
                14 -> {
                    val dir = ref1 as Pair<*, *>
                    val sid = ref3 as Bitmap
                    // ref1 must be a Pair, ref2 a MainActivity and ref3 a Bitmap.
                    MainActivity.handleImagePicked(ref2 as MainActivity, dir, sid)
                }
                else -> { // open the download page on the best known base URL
                    // Reached for every kind not matched above; ref1 fills the v query parameter,
                    // ref2 is the Context used for lookups and ref3 is the activity that opens the
                    // link.
                    val apkUrl = ref1 as String
                    val context = ref2 as Context
                    val activity = ref3 as Activity
                    // The active base is trimmed and loses its trailing slashes; a null active
                    // base becomes empty, which selects the lookup below.
                    var base = ApiClient.activeBaseUrl?.trim()?.trimEnd('/') ?: ""
                    if (base.isNotEmpty()) {
                        // A local active address is replaced by the discovered LAN URL when one is
                        // stored; a non-local address is kept.
                        if (ApiClient.isLocalAddress(base)) {
                            val d = PairingStore.getDiscoveredLanUrl(context)
                            if (d.isNotEmpty()) base = d
                        }
                    } else run lookup@{
                        // On Wi-Fi with a discovered LAN URL, that URL is used whatever the probe
                        // returns; otherwise the primary, external and direct URLs are tried in
                        // that order.
                        if (ApiClient.isOnWifi(context)) {
                            base = PairingStore.getDiscoveredLanUrl(context).trim().trimEnd('/')
                            if (base.isNotEmpty()) {
                                var useDiscovered = true
                                val cached = ApiClient.cachedHost?.trim()?.trimEnd('/') ?: ""
                                // A local cached host stored within the last 25000 ms of
                                // elapsedRealtime skips the probe. For example, a host cached 10 s
                                // ago gives an age of 10000 and no probe, while a negative age
                                // still probes.
                                if (ApiClient.isLocalAddress(cached)) {
                                    val age = SystemClock.elapsedRealtime() - ApiClient.cachedHostTime
                                    if (age in 0L..25000L) useDiscovered = false
                                }
                                if (useDiscovered) {
                                    // The probe runs only off the main thread, and on success the
                                    // base and the current time become the cache that the check
                                    // above reads on later runs.
                                    if (Looper.myLooper() != Looper.getMainLooper()) {
                                        if (ApiClient.pingHost(base, null, 450)) {
                                            ApiClient.cachedHost = base
                                            ApiClient.cachedHostTime = SystemClock.elapsedRealtime()
                                        }
                                    }
                                }
                                // Leaves only the lookup lambda, keeping the discovered URL as
                                // base and skipping the fallback chain.
                                return@lookup
                            }
                        }
                        var d = PairingStore.getPrimaryUrl(context)
                        if (d.isEmpty()) d = PairingStore.getDiscoveredExtUrl(context)
                        if (d.isEmpty()) d = PairingStore.getDiscoveredDirectUrl(context)
                        // If every stored URL is empty, base stays empty and the link starts with
                        // the path alone.
                        base = d
                    }
                    // Uri.encode stops reserved characters in apkUrl from splitting the query, and
                    // the millisecond time makes each link distinct; trimEnd also removes trailing
                    // slashes from URLs not trimmed above, such as the LAN URL from the first
                    // swap.
                    val url = "${base.trimEnd('/')}/download/acme?v=${Uri.encode(apkUrl)}&t=${System.currentTimeMillis()}"
                    // The open is handed to UpdateUtils.mainHandler as OpenUrlTask kind 0 rather
                    // than done on the calling thread.
                    UpdateUtils.mainHandler.post(OpenUrlTask(activity, url, 0))
                }
            }
    }
}
