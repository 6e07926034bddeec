/*
 * Keeps one WebSocket connection to the server, opened by hand over a plain or TLS socket with its
 * own HTTP upgrade and frame codec. connect tries each base URL in turn under lock, and a
 * successful tryConnect publishes the socket, sets connected and starts a writer thread that
 * drains sendQueue and a reader thread that decodes frames. Text frames are decrypted and handed
 * to AssistantSession, and binary frames go to the current playback queue. disconnect and
 * closeSocket clear the socket and flag, which ends both loops, and wake the writer with an idle
 * event.
 */
package app.ui2

import android.content.Context
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

class WebSocketClient {
    /**
     * Serializes connect, so only one dial loop walks the base URLs at a time.
     */
    val lock       = Any()
    /**
     * Set only after a completed handshake and cleared by disconnect or closeSocket. Both loops
     * stop once it is false.
     */
    val connected  = AtomicBoolean(false)
    val connecting = AtomicBoolean(false)

    /**
     * Reader and writer compare this with their own socket and stop once it is replaced or
     * cleared. This keeps a loop from an earlier connection off a newer one.
     */
    @Volatile var socket: Socket? = null

    // Key sent with the handshake and used to decrypt incoming text frames.
    @Volatile var e2eeKey:       String = ""

    // ── Bounded producer queue ────────────────────────────────────────────────
    val sendQueue = LinkedBlockingQueue<VoiceEvent>(160)
    /**
     * Supplies the handshake key and the mask key for every outgoing frame.
     */
    val random = SecureRandom()

    // ── Public API ────────────────────────────────────────────────────────────

    fun connect(context: Context) {
        // This is a cheap check without the lock. It is repeated inside the lock because another
        // caller may have connected while this one waited.
        if (isConnected) return
        synchronized(lock) {
            if (isConnected) return
            val token = PairingStore.getAuthToken(context)
            val deviceId = PairingStore.getPersistentDeviceId(context)
            val devName = PairingStore.getDeviceName()
            val e2eeKey = PairingStore.getE2eeKey(context)
            // The key is stored before dialling, so onFrame decrypts with the same key whose
            // presence tryConnect announced in the handshake.
            this.e2eeKey = e2eeKey
            // Base URLs are tried in the returned order, and the first that completes a handshake
            // becomes ApiClient.activeBaseUrl. If none succeeds the method returns with the client
            // still disconnected.
            val bases = ApiClient.baseUrls(context)
            for (base in bases) {
                if (tryConnect(base, token, deviceId, devName, e2eeKey)) {
                    ApiClient.activeBaseUrl = base
                    return
                }
            }
        }
    }

    /**
     * Always tears down the current connection. A new connect runs on a daemon thread only when
     * reason is true, and that thread holds the application context rather than the passed one.
     */
    fun reconnect(context: Context, reason: Boolean) {
        disconnect()
        if (reason) {
            val ctx = context.applicationContext
            Thread({
                connect(ctx)
            }, "CysaRel-WsNetSwitch").apply { isDaemon = true }.start()
        }
    }
    fun startConnectThread(context: Context) {
        // Single-flight background connect: compareAndSet keeps a second dial
        // thread from starting while one is still running.
        if (isConnected || !connecting.compareAndSet(false, true)) return
        val ctx = context.applicationContext
        Thread({
            // The flag is released in finally, so a connect that fails or throws still lets the
            // next call start a thread.
            try { connect(ctx) } finally { connecting.set(false) }
        }, "CysaRel-WsConnect").apply { isDaemon = true }.start()
    }

    fun disconnect() {
        // getAndSet makes only the call that actually flipped the flag reset the voice state, so
        // repeated calls are harmless.
        val wasConnected = connected.getAndSet(false)
        sendQueue.clear()
        sendQueue.offer(IdleEvent.INSTANCE)   // unblock writer
        // Clearing the field before closing makes both loops' identity checks fail. A later
        // closeSocket on this old socket then only closes it.
        val s = socket; socket = null
        try { s?.close() } catch (_: Throwable) {}
        if (wasConnected) AssistantSession.resetVoiceState("closed")
    }

    val isConnected: Boolean   // also used by startConnectThread pre-check
        get() = connected.get() && socket?.isClosed == false

    fun sendPcm(pcm: ShortArray, length: Int): Boolean {
        if (!isConnected || length <= 0) return false
        val bytes = ByteArray(length * 2)
        var offset = 0
        // Samples are packed as 16-bit little-endian, so length must not exceed pcm.size. For
        // example, sample 0x1234 becomes bytes 0x34 then 0x12.
        repeat(length) { index ->
            val sample = pcm[index].toInt()
            bytes[offset++] = (sample and 0xff).toByte()
            bytes[offset++] = ((sample ushr 8) and 0xff).toByte()
        }
        // When the queue is full (160 events), audio at the head is dropped and the offer is
        // retried. Newer audio can push out older audio, but never a queued JSON event.
        while (true) {
            val queue = sendQueue
            if (queue.offer(AudioChunkEvent(bytes, bytes.size))) return true
            if (queue.peek() is AudioChunkEvent) {
                queue.poll()
            } else {
                // Queue is full of non-audio events; drop this frame.
                return false
            }
        }
    }
    /** Enqueue a JSON event (may be rejected when queue is full). */
    fun sendJson(obj: JSONObject): Boolean {
        if (!isConnected) return false
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        // No event is dropped to make room, so a full queue returns false. writerLoop sends this
        // event type as a text frame, opcode 1.
        return sendQueue.offer(AudioPayloadEvent(bytes))
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    fun closeSocket(s: Socket, reason: String) {
        var wasConnected = false
        // Only the current socket clears the shared state. A stale socket from an earlier
        // connection is just closed and cannot disconnect a newer one.
        if (socket === s) {
            socket    = null
            // If the reader and writer fail on the same socket, the first call clears socket. The
            // second then sees a different socket and skips the voice reset.
            wasConnected = connected.compareAndSet(true, false)
            sendQueue.clear()
            // As in disconnect: a writer blocked in take() wakes and exits, instead of taking the
            // next connection's first frame.
            sendQueue.offer(IdleEvent.INSTANCE)
        }
        try { s.close() } catch (_: Throwable) {}
        if (wasConnected) AssistantSession.resetVoiceState(reason)
    }

    fun tryConnect(
        httpBaseUrl:  String,
        token:        String,
        deviceId:     String,
        deviceName:   String,
        e2eeKey:      String,
    ): Boolean {
        var openSocket: Socket? = null
        // Returns true only after the 101 status and all headers were read and both loops started.
        // Any exception, including a rejected status, closes whichever socket was opened and
        // returns false.
        return try {
            // Drop surrounding whitespace and trailing slashes before appending the WS path.
            val wsBase = httpBaseUrl.trim().trimEnd('/')
            val uri    = URI("$wsBase/api/dani/ws")
            // A missing scheme counts as https. Only https and wss enable TLS, so every other
            // scheme connects in plain text.
            val secure = (uri.scheme ?: "https").lowercase(Locale.ROOT).let { it == "https" || it == "wss" }
            val host   = uri.host ?: return false
            // Without an explicit port the default follows the secure flag: 443 with TLS, 80
            // without.
            val port   = if (uri.port > 0) uri.port else if (secure) 443 else 80
            // An empty path falls back to the WS path, and a non-empty query string is kept on the
            // request line.
            var path   = uri.rawPath.orEmpty().ifEmpty { "/api/dani/ws" }
            uri.rawQuery?.takeIf { it.isNotEmpty() }?.let { path = "$path?${uri.rawQuery}" }

            // Plain TCP, optional TLS, then a manual HTTP/101 upgrade.
            val plain = Socket().also { openSocket = it }.apply {
                tcpNoDelay = true
                keepAlive  = true
                // The TCP connect times out after 5.5 seconds.
                connect(InetSocketAddress(host, port), 5_500)
            }

            val adoptedSocket: Socket = if (secure) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                // The TLS socket wraps the already connected plain socket with autoClose true, so
                // closing it also closes the TCP socket.
                val tls = factory.createSocket(plain, host, port, true) as SSLSocket
                tls.tcpNoDelay = true
                try {
                    val params = tls.sslParameters
                    params.serverNames = listOf(SNIHostName(host))
                    tls.sslParameters = params
                } catch (_: Throwable) {
                    // Connect without SNI when the parameters can't be applied.
                }
                // The read timeout also bounds the TLS handshake.
                tls.soTimeout = 8_000
                tls.startHandshake()
                tls
            } else plain.also { it.soTimeout = 8_000 }
            // From here on, a failure closes the TLS socket rather than only the plain one.
            openSocket = adoptedSocket

            val wsKeyRaw = ByteArray(16).also { random.nextBytes(it) }
            val wsKey    = Base64.encodeToString(wsKeyRaw, Base64.NO_WRAP)
            // The Host header omits the port only when it is the scheme default. For example, TLS
            // on 443 sends just the host, while TLS on 8443 sends host:8443.
            val hostHdr  = if ((secure && port == 443) || (!secure && port == 80)) host else "$host:$port"
            val req = buildString {
                append("GET ").append(path).append(" HTTP/1.1\r\n")
                append("Host: ").append(hostHdr).append("\r\n")
                append("Upgrade: websocket\r\n")
                append("Connection: Upgrade\r\n")
                append("Sec-WebSocket-Key: ").append(wsKey).append("\r\n")
                append("Sec-WebSocket-Version: 13\r\n")
                // The token goes out under two header names. Device headers are added only when
                // non-empty, and the encryption header only when a key is set.
                append("X-Dani-Token: ").append(token).append("\r\n")
                append("X-Tjmas-Token: ").append(token).append("\r\n")
                if (deviceId.isNotEmpty()) {
                    append("X-Dani-Device-Id: ").append(deviceId).append("\r\n")
                }
                if (deviceName.isNotEmpty()) {
                    append("X-Dani-Device-Name: ").append(deviceName).append("\r\n")
                }
                if (e2eeKey.isNotEmpty()) {
                    append("X-Dani-E2EE: aes-256-gcm-v1\r\n")
                }
                append("\r\n")
            }

            val input  = BufferedInputStream(adoptedSocket.getInputStream(), 32 * 1024)
            val output = BufferedOutputStream(adoptedSocket.getOutputStream(), 16 * 1024)
            output.write(req.toByteArray(Charsets.US_ASCII))
            output.flush()

            val statusLine = readLine(input) ?: throw EOFException("Empty WS handshake")
            // Any status line without " 101 " throws, and the catch turns that into false.
            if (!statusLine.contains(" 101 ")) throw IllegalStateException("WS upgrade rejected: $statusLine")
            // The remaining response headers are read and discarded up to the blank line.
            while (true) {
                val line = readLine(input) ?: throw EOFException("Incomplete WS headers")
                if (line.isEmpty()) break
            }

            // Handshake done — switch to the longer read timeout of the open connection.
            adoptedSocket.soTimeout = 65_000
            // Any queued events are dropped first. socket and connected are then set before the
            // threads start, because each loop exits at once unless connected is true and socket
            // is its own.
            sendQueue.clear()
            socket = adoptedSocket
            connected.set(true)

            // Both loops keep the buffered streams that carried the handshake, so frame bytes
            // already buffered after the headers are not lost.
            Thread({ writerLoop(adoptedSocket, output) }, "CysaRel-WsWriter").apply { isDaemon = true; start() }
            Thread({ readerLoop(adoptedSocket, input) }, "CysaRel-WsReader").apply { isDaemon = true; start() }
            true
        } catch (_: Throwable) {
            try { openSocket?.close() } catch (_: Throwable) {}
            false
        }
    }

    // ── Frame reader ──────────────────────────────────────────────────────────

    private fun readerLoop(adoptedSocket: Socket, input: BufferedInputStream) {
        val head = ByteArray(2)
        val ext  = ByteArray(8)
        try {
            while (connected.get() && socket === adoptedSocket) {
                readFully(input, head, 2)
                // Only the low four bits form the opcode. FIN, the reserved bits and the mask bit
                // are ignored, and continuation frames (opcode 0) reach onFrame, which drops them.
                val opcode = head[0].toInt() and 0x0f
                var length = head[1].toInt() and 0x7f
                // 126 means a 16-bit length follows, so bytes 0x01 0x00 give 256. 127 means a
                // 64-bit length, which is rejected when it is negative or above Int.MAX_VALUE.
                if (length == 126) {
                    readFully(input, ext, 2)
                    length = ((ext[0].toInt() and 0xff) shl 8) or (ext[1].toInt() and 0xff)
                } else if (length == 127) {
                    readFully(input, ext, 8)
                    var wide = 0L
                    for (index in 0 until 8) wide = (wide shl 8) or (ext[index].toLong() and 0xff)
                    if (wide < 0L || wide > Int.MAX_VALUE) throw IllegalStateException("WS frame length out of range")
                    length = wide.toInt()
                }
                // The payload is always consumed before the opcode check, so the stream stays
                // aligned on frame boundaries. A close frame ends the loop, and pings and pongs go
                // to onFrame, which ignores them.
                val payload = readPayload(input, length)
                if (opcode == 0x8) break
                onFrame(payload, opcode, length)
            }
        } catch (_: Throwable) {
        }
        // Reached after a close frame, a read error or a disconnect. closeSocket resets the shared
        // state only if this socket is still the current one.
        closeSocket(adoptedSocket, "read")
    }

    private fun readPayload(input: BufferedInputStream, length: Int): ByteArray {
        // Grow with the bytes actually received instead of trusting the declared length up front.
        val chunk = ByteArray(minOf(length, 32 * 1024))
        val out = ByteArrayOutputStream(chunk.size)
        // A zero length skips the loop and returns an empty array.
        var remaining = length
        while (remaining > 0) {
            val read = input.read(chunk, 0, minOf(remaining, chunk.size))
            if (read < 0) throw EOFException()
            out.write(chunk, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    fun onFrame(payload: ByteArray, opcode: Int, size: Int) {
        when (opcode) {
            1 -> {
                // A text frame is parsed as a JSON envelope and decrypted with the current key,
                // and pong events are dropped. Blank text, bad JSON or a failed decrypt discards
                // the frame without any report.
                try {
                    val text = String(payload, 0, size, Charsets.UTF_8)
                    if (text.isBlank()) return
                    val envelope = JSONObject(text)
                    val event = E2eeCrypto.decryptPayload(envelope, e2eeKey)
                    if (event.optString("type") == "pong") return
                    AssistantSession.handleEvent(event)
                } catch (_: Throwable) {}
            }
            2 -> {
                if (size <= 0) return
                // Read the current playback once and enqueue only while it is still active.
                (AssistantSession.currentPlayback.get())?.let { active ->
                    if (AssistantSession.isCurrent(active.ownerId, active.generation) &&
                        size > 0) {
                        // Payloads from readPayload already have exactly size bytes, so the array
                        // is normally reused. A copy is made only for a larger buffer.
                        val exact = if (size == payload.size) payload else payload.copyOf(size)
                        active.queue.offer(exact)
                    }
                }
            }
        }
    }

    // ── Frame writer ──────────────────────────────────────────────────────────

    private fun writerLoop(s: Socket, output: BufferedOutputStream) {
        // Buffers are reused for every frame, and 14 bytes covers the largest header: 2 + 8 length
        // bytes + 4 mask bytes.
        val maskKey    = ByteArray(4)
        val header     = ByteArray(14)
        try {
            while (connected.get() && socket === s) {
                // take blocks until an event arrives. IdleEvent and any other kind are skipped, so
                // the loop rechecks connected and socket after a disconnect.
                when (val frame = sendQueue.take()) {
                    is AudioPayloadEvent -> writeFrame(output, 0x1, frame.data,  frame.data.size, maskKey, header)
                    is AudioChunkEvent -> {
                        writeFrame(output, 0x2, frame.data, frame.length, maskKey, header)
                    }
                    else -> {}
                }
            }
        } catch (_: Throwable) {
            // closeSocket runs only on a write failure. A normal exit after disconnect leaves the
            // socket to whoever cleared it.
            closeSocket(s, "write")
        }
    }

    fun writeFrame(output: BufferedOutputStream, opcode: Int, payload: ByteArray,
                   length: Int, maskKey: ByteArray, header: ByteArray) {
        // Each frame gets a new random mask, because a WebSocket client must mask every frame it
        // sends.
        random.nextBytes(maskKey)
        // 0x80 sets FIN, so every message goes out as one unfragmented frame.
        header[0] = (0x80 or (opcode and 0x0f)).toByte()
        var headerLength = 2
        when {
            // The mask bit 0x80 is combined with the length code. For example, 200 bytes gives
            // 0xFE then 0x00 0xC8, and 70000 gives 0xFF followed by an eight-byte big-endian
            // length.
            length < 126 -> header[1] = (0x80 or length).toByte()
            length <= 0xffff -> {
                header[1] = 0xfe.toByte()
                header[2] = ((length ushr 8) and 0xff).toByte()
                header[3] = (length and 0xff).toByte()
                headerLength = 4
            }
            else -> {
                header[1] = 0xff.toByte()
                var shift = 56
                for (j in 2..9) {
                    header[j] = ((length.toLong() ushr shift) and 0xff).toByte()
                    shift -= 8
                }
                headerLength = 10
            }
        }
        // The four mask bytes follow the length bytes.
        maskKey.copyInto(header, headerLength, 0, 4)
        headerLength += 4
        output.write(header, 0, headerLength)
        if (length > 0) {
            val masked = ByteArray(length)
            // Each payload byte is XORed with mask byte index mod 4, which is what index and 3
            // computes.
            repeat(length) { index ->
                masked[index] = (payload[index].toInt() xor maskKey[index and 3].toInt()).toByte()
            }
            output.write(masked, 0, length)
        }
        output.flush()
    }

    companion object {
        @JvmStatic
        fun readLine(input: BufferedInputStream): String? {
            // Reads up to LF, strips one trailing CR and stops at 4096 characters, returning what
            // it has when the cap is hit. It returns null only at end of stream with nothing read.
            // Each byte maps straight to a char, so bytes above 0x7F come out as Latin-1.
            val out = StringBuilder(96)
            while (out.length < 4096) {
                val next = input.read()
                if (next < 0) return if (out.isEmpty()) null else out.toString().trimEnd('\r')
                if (next == '\n'.code) break
                out.append(next.toChar())
            }
            return out.toString().trimEnd('\r')
        }

        @JvmStatic
        fun readFully(input: BufferedInputStream, target: ByteArray, length: Int) {
            var offset = 0
            // read may return fewer bytes than asked, so this loops until length bytes are in. End
            // of stream before that throws EOFException.
            while (offset < length) {
                val read = input.read(target, offset, length - offset)
                if (read < 0) throw EOFException()
                offset += read
            }
        }
    }
}
