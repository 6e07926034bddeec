/*
 * Runnable that disconnects a pair of HTTP connections when run, skipping either one if it is
 * null. The mode field is stored, but every value, 0 or any other, runs the same two disconnect
 * steps in the same order.
 */
package app.ui2;

import java.net.HttpURLConnection;

// Disconnects up to two HttpURLConnections, ignoring any errors.
public final class ConnectionCloser implements Runnable {
    public final HttpURLConnection connection;
    public final HttpURLConnection secondConnection;
    public final int mode;

    public ConnectionCloser(HttpURLConnection connection, HttpURLConnection secondConnection, int mode) {
        this.mode = mode;
        this.connection = connection;
        this.secondConnection = secondConnection;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (connection != null) {
                    // Each disconnect has its own catch, so a Throwable from the first connection
                    // never stops the second from being closed.
                    try { connection.disconnect(); } catch (Throwable ignored) {}
                }
                if (secondConnection != null) {
                    try { secondConnection.disconnect(); } catch (Throwable ignored) {}
                }
                break;
            default:
                if (connection != null) {
                    try { connection.disconnect(); } catch (Throwable ignored) {}
                }
                if (secondConnection != null) {
                    try { secondConnection.disconnect(); } catch (Throwable ignored) {}
                }
                break;
        }
    }
}
