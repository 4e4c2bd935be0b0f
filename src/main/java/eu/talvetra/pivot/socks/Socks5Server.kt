/*
 * Owns a listening socket, an accept loop and one coroutine per client on the IO dispatcher. It
 * tracks open client sockets so that stop can close them. The constructor binds, so a port that is
 * taken throws there, before start.
 */
package eu.talvetra.pivot.socks

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** Listens on [port] at [bindAddress], or on all interfaces when it is null; throws when it can't. */
class Socks5Server(
    port: Int,
    bindAddress: InetAddress?,
    private val auth: AuthConfig,
) {
    private val listener = ServerSocket(port, 50, bindAddress)
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    /**
     * SupervisorJob keeps one failing connection from cancelling the accept loop or the other
     * connections.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Accepts clients until [stop]. */
    fun start() {
        scope.launch {
            while (!listener.isClosed) {
                // A failed accept is skipped. Once stop closes the listener, isClosed ends the
                // loop.
                val client = runCatching { listener.accept() }.getOrNull() ?: continue
                clients += client
                launch { Socks5Connection(client, auth, onClosed = { clients -= client }).handle() }
            }
        }
    }

    fun stop() {
        // Closing the sockets unblocks accept and any blocking reads, which cancelling the scope
        // alone would not do.
        closeQuietly(listener)
        clients.forEach { closeQuietly(it) }
        scope.cancel()
    }
}

/** What the proxy asks of its clients: nothing, or an RFC 1929 username and password. */
data class AuthConfig(val enabled: Boolean, val username: String = "", val password: String = "")

fun closeQuietly(socket: Closeable) {
    runCatching { socket.close() }
}
