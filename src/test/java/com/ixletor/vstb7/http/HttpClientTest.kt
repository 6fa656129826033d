/*
 * Exercises the platform HTTP client against a local server. It checks decoding a JSON body into a
 * model, retrying a read that timed out through `RetryInterceptor`, and mapping error responses to
 * exception types and categories. Each server is closed by `use` when its test block ends.
 */
package com.ixletor.vstb7.http

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.internal.RetryInterceptor
import com.ixletor.vstb7.internal.AndroidFoundationFactory
import com.ixletor.vstb7.respond
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpClientTest {

    @Test
    fun callWithReturnsTheJsonResponseAsItsModel() {
        LocalHttpServer { exchange ->
            assertEquals("/detail?id=7", exchange.requestURI.toString())
            exchange.respond(200, """{"code":"7","description":"seven"}""")
        }.use { server ->
            val result = runBlocking {
                // The JSON fields `code` and `description` decode into `ErrorDetail`.
                FoundationFactory.defaultPlatformHttpClient().callWith<Unit, ErrorDetail> {
                    url(server.url("/detail"))
                    addQueryParam("id", "7")
                }.awaitResult()
            }
            assertEquals(ErrorDetail("7", "seven"), (result as Result.Success).value)
        }
    }

    @Test
    fun aTimedOutRequestIsRetried() {
        val requests = AtomicInteger()
        LocalHttpServer { exchange ->
            if (requests.incrementAndGet() == 1) Thread.sleep(1_000)
            exchange.respond(200, "done", "text/plain")
        }.use { server ->
            val client = AndroidFoundationFactory().httpClientBuilder()
                .readTimeout(300, TimeUnit.MILLISECONDS)
                .addInterceptor(RetryInterceptor(1, 10))
                .build()
            // `execute` blocks until done and returns the plain-text body as a `String`.
            val body = client.callWith<Unit, String> { url(server.url()) }.execute()
            assertEquals("done", body)
            assertEquals(2, requests.get())
        }
    }

    @Test
    fun errorResponsesMapToTheirExceptions() {
        // The server answers with three error shapes: a flat JSON error, a JSON header with an
        // errors list, and a body that is not JSON.
        LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/proxy" -> exchange.respond(503, """{"code":"PROXY-1","errorCode":4097,"type":"edge","message":"down"}""")
                "/edge" -> exchange.respond(401, """{"header":{"source":"edge","code":401,"message":"denied","system_time":1,"tracking_id":"t","errors":[{"code":"42","description":"bad token"}]}}""")
                else -> exchange.respond(500, "not json")
            }
        }.use { server ->
            fun failureOf(path: String) = runBlocking {
                FoundationFactory.defaultPlatformHttpClient().callWith<Unit, String> { url(server.url(path)) }.awaitResult()
            }.let { (it as Result.Failure).value }

            // For the flat shape, the message comes from `code` and the cause's code comes from
            // `errorCode`.
            val proxy = failureOf("/proxy") as CallInterruptedException
            assertEquals("PROXY-1", proxy.message)
            assertEquals(4097, proxy.errorfulCause?.errorCode)
            assertEquals(65536, proxy.errorCategory())

            // For the header shape, the message comes from the header's `message`. The cause comes
            // from the first entry of `errors`, whose string code "42" becomes the number 42.
            val edge = failureOf("/edge") as CallInterruptedException
            assertEquals("denied", edge.message)
            assertEquals(42, edge.errorfulCause?.errorCode)
            assertEquals("bad token", edge.errorfulCause?.errorMessage)

            // A body that cannot be parsed gives a `ResponseDeserializationException` instead of a
            // `CallInterruptedException`, and its category differs from the proxy error's.
            val unreadable = failureOf("/other")
            assertTrue(unreadable is ResponseDeserializationException)
            assertEquals(131072, unreadable.errorCategory())
        }
    }
}
