/*
 * Runs the server-sent-event client against a local HTTP server. Each test serves one fixed
 * response, collects what the client hands its handler through eventsFrom, and compares it with
 * the expected Result values.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.respond
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpServerSentEventClientTest {

    /**
     * Starts the client on url and blocks until count events have arrived or 5 s have passed. The
     * synchronized list lets the handler add from whatever thread the client calls it on, and a
     * timeout fails the assertion instead of hanging the test.
     */
    private fun eventsFrom(url: String, count: Int): List<Result<String, String>> {
        val events = Collections.synchronizedList(mutableListOf<Result<String, String>>())
        val received = CountDownLatch(count)
        HttpServerSentEventClient(sseSourceUrl = url).enqueue { event ->
            events.add(event)
            received.countDown()
        }
        assertTrue(received.await(5, TimeUnit.SECONDS))
        return events
    }

    @Test
    fun eachEventReachesTheHandlerAsItsData() {
        LocalHttpServer { exchange ->
            assertTrue(exchange.requestHeaders["Accept"]!!.contains("text/event-stream"))
            // Two events, the second with an event field, reach the handler as data values only:
            // Success("first"), then Success("second").
            exchange.respond(200, "data: first\n\nevent: score\ndata: second\n\n", "text/event-stream")
        }.use { server ->
            assertEquals(listOf(Result.Success<String, String>("first"), Result.Success("second")), eventsFrom(server.url("/events"), 2))
        }
    }

    @Test
    fun aFailedStreamReportsTheHttpStatus() {
        LocalHttpServer { exchange -> exchange.respond(503, "busy", "text/plain") }.use { server ->
            val failure = eventsFrom(server.url("/events"), 1).single() as Result.Failure
            // failure.value is the assertion message, so a mismatch prints the actual text.
            assertTrue(failure.value, failure.value.startsWith("Response HTTP status code: 503"))
        }
    }
}
