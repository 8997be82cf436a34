/*
 * Waits on a local loopback port for one HTTP request whose target carries a code= or error=
 * parameter, and returns that target as a full URL. await gets a socket from bind, which retries
 * the open, then hands it to serve, which accepts connections until one qualifies or an accept
 * fails. A shared reference to the opened socket lets a separate coroutine close it on
 * cancellation.
 */
package com.obdetro.lordsnotifier.data.repository

import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object GoogleLoopback {
    const val PORT = 47819
    internal var open: () -> ServerSocket = {
        ServerSocket(PORT, 1, InetAddress.getByName("127.0.0.1"))
    }

    suspend fun await(
        timeoutMs: Int = 600_000
    ): String? = coroutineScope {
        val opened = AtomicReference<ServerSocket?>(null)
        // Closes the server socket on cancellation so a blocked accept() returns.
        val canceler = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                runCatching { opened.get()?.close() }
            }
        }
        try {
            // Yields null when all bind attempts fail or serve finds no qualifying request.
            bind(opened)?.let { serve(it, timeoutMs) }
        } finally {
            canceler.cancel()
            runCatching { opened.get()?.close() }
        }
    }

    private suspend fun bind(
        opened: AtomicReference<ServerSocket?>
    ): ServerSocket? {
        // Up to 20 attempts, 100 ms apart, which is roughly 2 s of retrying.
        repeat(20) {
            val server = withContext(Dispatchers.IO) {
                // The socket is stored as soon as it opens, so the canceler can close it.
                runCatching { open() }.getOrNull()?.also { opened.set(it) }
            }
            if (server != null) return server
            delay(100)
        }
        return null
    }

    private suspend fun serve(server: ServerSocket, timeoutMs: Int): String? {
        return withContext(Dispatchers.IO) {
            server.use { srv ->
                srv.soTimeout = timeoutMs
                var result: String? = null
                while (result == null) {
                    // An accept timeout or a closed socket ends the loop, and the result stays
                    // null.
                    val socket = runCatching { srv.accept() }.getOrNull() ?: break
                    result = socket.use { s ->
                        // A connection that sends no request line within 5 s is dropped and the
                        // loop keeps waiting.
                        s.soTimeout = 5_000
                        val requestLine = runCatching {
                            s.getInputStream().bufferedReader().readLine()
                        }.getOrNull() ?: return@use null
                        // The target is the second token, so "GET /?code=abc HTTP/1.1" gives
                        // "/?code=abc".
                        val target = requestLine.split(" ").getOrNull(1) ?: return@use null
                        val ok = target.contains("code=") || target.contains("error=")
                        val body = if (ok) {
                            "<html><body style='font-family:sans-serif;padding:24px'>" +
                                "<h2>Listo</h2><p>Vuelve a la app RNX.</p></body></html>"
                        } else "<html><body></body></html>"
                        val bytes = body.toByteArray()
                        val headers = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
                        s.getOutputStream().write(headers.toByteArray() + bytes)
                        if (ok) "http://127.0.0.1:$PORT$target" else null
                    }
                }
                result
            }
        }
    }
}
