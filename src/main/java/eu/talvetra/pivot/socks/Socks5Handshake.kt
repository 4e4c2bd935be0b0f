/*
 * Drives one client through the SOCKS5 greeting, an optional username and password check, and the
 * CONNECT request, writing each answer as soon as it is due. negotiate reads the stream in
 * protocol order. It either returns a connected upstream socket after the success reply, or
 * returns null after a refusal.
 */
package eu.talvetra.pivot.socks

import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The server side of RFC 1928 (CONNECT only) and RFC 1929. Each answer is flushed, since the output
 * is buffered; a client that breaks the protocol or hangs up ends in an IOException.
 */
class Socks5Handshake(
    input: InputStream,
    private val output: OutputStream,
    private val auth: AuthConfig,
    private val resolve: (String) -> Array<InetAddress>,
    private val connect: (InetAddress, Int) -> Socket,
) {
    private val input = DataInputStream(input)

    /** Returns the connected upstream socket, or null once a refusal is answered. */
    fun negotiate(): Socket? {
        expect(5)
        val method = if (auth.enabled) 0x02 else 0x00
        // Reads the method count, then that many method bytes. If the method this config needs is
        // missing, it answers 05 FF.
        if (bytes(input.readUnsignedByte()).none { it.toInt() == method }) return null.also { send(5, 0xFF) }
        send(5, method)
        if (auth.enabled) {
            expect(1)
            // Both length-prefixed fields are always read, and both must match for status 0.
            val ok = (text() to text()) == (auth.username to auth.password)
            send(1, if (ok) 0 else 1)
            if (!ok) return null
        }
        expect(5)
        val command = input.readUnsignedByte()
        input.readUnsignedByte() // RSV
        // The address bytes are read now, but resolving is deferred. That way the port is consumed
        // and the command checked before any lookup. Type 3 is a length-prefixed name that is
        // handed to resolve.
        val addresses: () -> Array<InetAddress> =
            when (input.readUnsignedByte()) {
                1 -> bytes(4).let { { arrayOf(InetAddress.getByAddress(it)) } }
                4 -> bytes(16).let { { arrayOf(InetAddress.getByAddress(it)) } }
                3 -> text().let { { resolve(it) } }
                else -> return null.also { reply(Reply.ADDRESS_TYPE_NOT_SUPPORTED) }
            }
        val port = input.readUnsignedShort()
        if (command != 1) return null.also { reply(Reply.COMMAND_NOT_SUPPORTED) }
        // The default covers a name that resolves to nothing: an empty array leaves this default
        // in place, and the answer is HOST_UNREACHABLE.
        var failure: Throwable = UnknownHostException()
        val candidates = runCatching(addresses).onFailure { failure = it }.getOrDefault(emptyArray())
        // Each address in turn; the last failure is answered when none connects.
        for (address in candidates) {
            val upstream = runCatching { connect(address, port) }.onFailure { failure = it }.getOrNull() ?: continue
            reply(Reply.SUCCEEDED, upstream)
            return upstream
        }
        reply(
            when (failure) {
                is UnknownHostException, is NoRouteToHostException -> Reply.HOST_UNREACHABLE
                is SocketTimeoutException -> Reply.TTL_EXPIRED
                is ConnectException -> Reply.CONNECTION_REFUSED
                else -> Reply.GENERAL_FAILURE
            },
        )
        return null
    }

    private fun reply(
        code: Int,
        upstream: Socket? = null,
    ) {
        // With no upstream, the bound address is four zero bytes with port 0. A 16-byte address
        // sets type 4 instead of 1.
        val address = upstream?.localAddress?.address ?: ByteArray(4)
        val port = upstream?.localPort ?: 0
        // The port is split big-endian. For example, 8080 gives 8080 shr 8 = 0x1F, and toByte
        // truncates 8080 itself to the low byte 0x90.
        send(5, code, 0, if (address.size == 4) 1 else 4, *address.map { it.toInt() }.toIntArray(), port shr 8, port)
    }

    private fun send(vararg values: Int) {
        output.write(ByteArray(values.size) { values[it].toByte() })
        output.flush()
    }

    private fun expect(version: Int) {
        if (input.readUnsignedByte() != version) throw IOException("Not version $version")
    }

    /**
     * Reads a length byte, then that many bytes, decoded with the default charset.
     */
    private fun text() = String(bytes(input.readUnsignedByte()))

    private fun bytes(count: Int) = ByteArray(count).also { input.readFully(it) }
}
