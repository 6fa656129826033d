/*
 * Provides two helpers for testing the HTTP client code. The first is an in-process server that
 * queues every request it receives and sends the same fixed reply each time. The second is a
 * NetworkResponse that stores whichever answer arrives. Tests hand the server's url to the client,
 * read requests back with nextRequest, and call Recorder.await, which keeps idling the Robolectric
 * main looper so posted callbacks run. Both waits give up after five seconds.
 */
package com.cyratra.flutter

import android.net.Uri
import android.os.Looper
import com.cyratra.flutter.lightnetwork.protocols.http.HttpError
import com.cyratra.flutter.lightnetwork.protocols.http.HttpManager
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A server on 127.0.0.1 that records each request and answers every one with [status], [body] and [headers]. */
class LocalServer(status: Int = 200, body: String = "ok", headers: Map<String, String> = emptyMap()) : AutoCloseable {
    /**
     * data() parses the data query parameter as JSON. The !! throws if the request has no such
     * parameter.
     */
    class Request(val method: String, val uri: Uri, val body: String) {
        fun data() = JSONObject(uri.getQueryParameter("data")!!)
    }

    private val requests = LinkedBlockingQueue<Request>()
    /**
     * Port 0 lets the system pick a free port; url reads the actual port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The request is queued before the reply is sent, so by the time the client has its answer
        // the request is already visible to nextRequest.
        createContext("/") { exchange ->
            requests.add(Request(exchange.requestMethod, Uri.parse(exchange.requestURI.toString()),
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            // The declared length is the body's exact byte count, so the reply has a fixed length.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    /**
     * poll waits up to five seconds and returns null on timeout, which error turns into an
     * IllegalStateException.
     */
    fun nextRequest(): Request = requests.poll(5, TimeUnit.SECONDS) ?: error("no request reached the server")

    /**
     * stop(0) does not wait for exchanges still in progress.
     */
    override fun close() = server.stop(0)
}

/** Records what a request delivers; [await] runs the main looper, where answers arrive, until one has come. */
class Recorder : HttpManager.NetworkResponse {
    /**
     * Volatile, so a write made on another thread is seen by the await loop.
     */
    @Volatile var response: String? = null
    @Volatile var error: HttpError? = null

    override fun onResponse(response: String?) { this.response = response }
    override fun onError(error: HttpError?) { this.error = error }

    fun await(): Recorder {
        val deadline = System.currentTimeMillis() + 5000
        // The wait ends when either field is set. A callback that delivers a null response or a
        // null error does not end it.
        while (response == null && error == null) {
            check(System.currentTimeMillis() < deadline) { "no answer was delivered" }
            // Idling runs everything posted to the main looper, which is where the answers are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return this
    }
}
