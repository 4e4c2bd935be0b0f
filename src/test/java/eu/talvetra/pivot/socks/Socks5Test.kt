/*
 * Tests the proxy at two levels. One is a whole Socks5Server relaying to a local echo server. The
 * other is Socks5Handshake alone, fed a hex string of client bytes and judged by the hex of its
 * answers. In answer, resolve always throws UnknownHostException, connect opens a real Socket, and
 * negotiate is expected to refuse.
 */
package eu.talvetra.pivot.socks

import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.net.UnknownHostException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Socks5Test {
    @Test
    fun relaysBothWaysThroughTheServerByDomainName() {
        val port = ServerSocket(0).use { it.localPort }
        val server = Socks5Server(port, null, AuthConfig(false)).apply { start() }
        echoServer().use { echo ->
            socksConnect(port, "localhost", echo.localPort).use {
                it.getOutputStream().write(42)
                assertEquals(42, it.getInputStream().read())
                // Half-closing reaches the echo server, whose copy then ends and closes the
                // socket. That end comes back through the proxy as end of stream.
                it.shutdownOutput()
                assertEquals(-1, it.getInputStream().read())
            }
        }
        server.stop()
    }

    @Test
    fun checksUsernameAndPassword() {
        val auth = AuthConfig(true, "alice", "secret")
        // This is the greeting 05 01 02, then subnegotiation version 1, then each field after its
        // length byte: 05 for alice and 06 for secret.
        val login = "050102" + "0105" + "alice".toByteArray().toHexString() + "06" + "secret".toByteArray().toHexString()
        assertEquals("05020100" + "0507$NOWHERE", answer(auth, login + BIND))
        // Replacing the last password byte with 00 fails the check, so the answer stops at status
        // 1.
        assertEquals("05020101", answer(auth, login.dropLast(2) + "00"))
    }

    @Test
    fun refusesAClientWithoutAnAcceptableMethod() {
        assertEquals("05ff", answer(AuthConfig(true, "alice", "secret"), "050100"))
    }

    @Test
    fun answersEachRefusedRequestWithItsReplyCode() {
        val closed = ServerSocket(0).use { it.localPort }
        mapOf(
            BIND to Reply.COMMAND_NOT_SUPPORTED,
            "05010009" to Reply.ADDRESS_TYPE_NOT_SUPPORTED,
            "050100017f000001%04x".format(closed) to Reply.CONNECTION_REFUSED,
            "0501000301780050" to Reply.HOST_UNREACHABLE, // the name "x", which doesn't resolve
        ).forEach { (request, reply) -> assertEquals("050005%02x$NOWHERE".format(reply), answer(AuthConfig(false), "050100$request")) }
    }

    private fun answer(
        auth: AuthConfig,
        request: String,
    ): String {
        val output = ByteArrayOutputStream()
        val handshake = Socks5Handshake(request.hexToByteArray().inputStream(), output, auth, { throw UnknownHostException(it) }, ::Socket)
        assertNull(handshake.negotiate())
        return output.toByteArray().toHexString()
    }

    private companion object {
        const val BIND = "050200017f0000010050"
        /**
         * This is the tail of a reply with no upstream: a reserved byte, type 1, four zero address
         * bytes and port 0.
         */
        const val NOWHERE = "0001000000000000"
    }
}

fun echoServer() =
    ServerSocket(0).also { server ->
        thread {
            while (true) {
                // Closing the server makes accept throw, which ends the loop.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread { client.use { it.getInputStream().copyTo(it.getOutputStream()) } }
            }
        }
    }

/** CONNECT to [host]:[port] through the proxy on [proxyPort], with no auth. */
fun socksConnect(
    proxyPort: Int,
    host: String,
    port: Int,
) = Socket("127.0.0.1", proxyPort).also {
    // The greeting and the request go in one write: version 5 with method 0, then CONNECT by name,
    // with a length byte and a big-endian port.
    it.getOutputStream().write(("05010005010003%02x".format(host.length) + host.toByteArray().toHexString() + "%04x".format(port)).hexToByteArray())
    // Method 0, then SUCCEEDED and an IPv4 address.
    assertEquals("050005000001", it.getInputStream().readNBytes(12).copyOf(6).toHexString())
}
