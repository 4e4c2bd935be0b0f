package eu.talvetra.pivot.socks

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Drives one client connection: handshake, then a byte relay in both directions
 * until both directions have finished. Each direction runs in its own coroutine; a
 * direction that fails tears both sockets down so the other unblocks.
 */
class Socks5Connection(
    private val client: Socket,
    private val auth: AuthConfig,
    private val resolve: ((String) -> Array<InetAddress>)? = null,
    private val connect: ((InetAddress, Int) -> Socket)? = null,
    private val onClosed: () -> Unit,
) {
    suspend fun handle() {
        // Best effort: if disabling Nagle fails, the relay still works, just with possible extra
        // latency.
        runCatching { client.tcpNoDelay = true }
        var upstream: Socket? = null
        try {
            // These buffered streams must also be used by the relay, since the buffer may already
            // hold client bytes sent right after the handshake.
            val clientIn = BufferedInputStream(client.getInputStream())
            val clientOut = BufferedOutputStream(client.getOutputStream())
            upstream =
                Socks5Handshake(
                    clientIn, clientOut, auth,
                    resolve = resolve ?: { InetAddress.getAllByName(it) },
                    connect = connect ?: { a, p -> Socket().apply { connect(InetSocketAddress(a, p), 10_000) } },
                ).negotiate()
            // A null upstream means nothing is relayed; the finally block still closes the client
            // and calls onClosed.
            if (upstream != null) relay(clientIn, clientOut, upstream)
        } catch (e: Throwable) {
            // Swallow connection-teardown exceptions (peer reset, broken pipe, EOF, …) but
            // re-throw cancellation so it propagates to the caller. Cleanup happens in
            // the finally block either way.
            if (e is CancellationException) {
                throw e
            }
        } finally {
            closeQuietly(client)
            upstream?.let { closeQuietly(it) }
            // Runs exactly once per handle() call, after both sockets are closed, including on
            // cancellation.
            onClosed()
        }
    }

    private suspend fun relay(
        clientIn: InputStream,
        clientOut: OutputStream,
        upstream: Socket,
    ) {
        coroutineScope {
            val upIn = upstream.getInputStream()
            val upOut = upstream.getOutputStream()
            val jobs =
                arrayOf(
                    launch(Dispatchers.IO) {
                        // client -> upstream
                        if (copyStream(clientIn, upOut)) {
                            // Clean EOF: propagate FIN half-close so upstream sees EOF
                            runCatching { upstream.shutdownOutput() }
                        } else {
                            // Failure: force everything down
                            closeQuietly(client)
                            // Closing both sockets makes the other direction's blocked read or
                            // write throw, so its coroutine ends too.
                            closeQuietly(upstream)
                        }
                    },
                    launch(Dispatchers.IO) {
                        // upstream -> client
                        if (copyStream(upIn, clientOut)) {
                            // Clean EOF: propagate FIN half-close
                            runCatching { client.shutdownOutput() }
                        } else {
                            // Failure: force everything down
                            closeQuietly(client)
                            closeQuietly(upstream)
                        }
                    },
                )
            joinAll(*jobs)
            // Two clean EOFs leave both sockets only half-closed; close them fully here.
            closeQuietly(client)
            closeQuietly(upstream)
        }
    }

    /**
     * Copies [input] to [output] in fixed-size chunks. Returns true on clean EOF (peer
     * half-closed its write-end), false on an I/O error or when the buffer can't be
     * allocated. Callers should map true → shutdownOutput() [FIN half-close] and
     * false → forced close-both.
     */
    @Suppress("ReturnCount") // Three return paths mean different termination causes: OOM, copy error, or clean EOF.
    private fun copyStream(
        input: InputStream,
        output: OutputStream,
    ): Boolean {
        // A failed buffer allocation counts as a failed copy.
        val buffer =
            try {
                // Allocated per direction, so each relayed connection holds two buffers (2 × 32
                // KiB = 64 KiB).
                ByteArray(BUFFER_SIZE)
            } catch (e: OutOfMemoryError) {
                return false
            }
        return try {
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break // Clean EOF from peer
                output.write(buffer, 0, n)
                // Flush every chunk because clientOut is buffered; otherwise small interactive
                // writes would stay in the buffer.
                output.flush()
            }
            true
        } catch (e: IOException) {
            // Copy error (RST, write failure, etc)
            false
        }
    }

    companion object {
        const val BUFFER_SIZE = 32 * 1024
    }
}
