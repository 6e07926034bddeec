/*
 * Runnable that disconnects one connection and swallows any error it throws.
 */
package app.ui2

import java.net.HttpURLConnection

class ConnectionDisconnector(private val connection: HttpURLConnection) : Runnable {
    override fun run() {
        try {
            connection.disconnect()
        } catch (_error: Throwable) {
        }
    }
}
