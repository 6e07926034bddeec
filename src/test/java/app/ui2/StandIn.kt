package app.ui2

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONObject

/**
 * Runs stubs/dani_standin.py on a free loopback port (or [port], to restart one) for one test;
 * [close] stops it.
 */
class StandIn(val port: Int = ServerSocket(0).use { it.localPort }) : AutoCloseable {
    val token = "test-token"
    val key = "MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=" // 32 bytes
    val url = "http://127.0.0.1:$port"
    private val process: Process =
        ProcessBuilder("python3", "stubs/dani_standin.py", port.toString(), "--token", token, "--key", key)
            .redirectErrorStream(true).start()

    /** The pairing QR's text, as the stand-in prints it. */
    var qr = ""

    init {
        val out = BufferedReader(InputStreamReader(process.inputStream))
        while (true) {
            val line = out.readLine() ?: error("stand-in exited before it was ready")
            if (line.startsWith("qr=")) qr = line.removePrefix("qr=")
            if (line == "ready") break
        }
    }

    /** The stand-in's record of what it received (test-only endpoint). */
    fun state(): JSONObject = call("GET", "/__test/state", null)

    fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("X-Dani-Token", token)
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return JSONObject(stream.use { it.readBytes().decodeToString() })
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
