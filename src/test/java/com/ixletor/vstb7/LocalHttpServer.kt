/*
 * Gives tests a throwaway HTTP server and two respond helpers, which send a status, a Content-Type
 * and a fixed-length body from inside a handler.
 */
package com.ixletor.vstb7

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * An HTTP server on 127.0.0.1 and a free port for one test; [handler] answers every request.
 */
class LocalHttpServer(private val handler: (HttpExchange) -> Unit) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // use closes the exchange after the handler returns or throws, so handlers need not close
        // it.
        createContext("/") { exchange -> exchange.use(handler) }
        // A cached pool of daemon threads serves requests concurrently, and those threads do not
        // keep the JVM alive.
        executor = Executors.newCachedThreadPool { runnable -> Thread(runnable).apply { isDaemon = true } }
        start()
    }

    /**
     * path must start with /; the default gives the root.
     */
    fun url(path: String = "/"): String = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

fun HttpExchange.respond(code: Int, body: ByteArray, contentType: String = "application/json") {
    responseHeaders.add("Content-Type", contentType)
    // Headers must be added before sendResponseHeaders is called. The declared length is the byte
    // count, not the string length.
    sendResponseHeaders(code, body.size.toLong())
    responseBody.write(body)
}

/**
 * toByteArray encodes the text as UTF-8 by default, so the declared length counts the encoded
 * bytes.
 */
fun HttpExchange.respond(code: Int, body: String, contentType: String = "application/json") =
    respond(code, body.toByteArray(), contentType)
