/*
 * Tests NetworkExecutable, which turns the annotated methods of ArticleService into
 * DynamicRequests against a base url, and runs them through LightNetwork's HttpManager. The
 * annotations set the HTTP method, the path template, the query, the body and whether a response
 * header is tracked. Each request goes to a LocalServer, and its answer is read through a
 * Recorder. The tests cover path and query filling, header tracking, a UTF-8 POST body, an error
 * status and a method with no HTTP annotation.
 */
package com.cyratra.flutter.lightnetwork

import com.cyratra.flutter.LocalServer
import com.cyratra.flutter.Recorder
import com.cyratra.flutter.lightnetwork.dynamic_url.DynamicRequest
import com.cyratra.flutter.lightnetwork.dynamic_url.NetworkExecutable
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Body
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.GET
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.POST
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Path
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.Query
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.QueryMap
import com.cyratra.flutter.lightnetwork.dynamic_url.annotations.TrackHeader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkExecutableTest {
    interface ArticleService {
        @GET("articles/{id}")
        @TrackHeader
        fun article(@Path("id") id: String, @Path("lang") lang: String, @Query("q") query: String?,
                    @QueryMap extra: Map<String, String>): DynamicRequest

        @POST("articles")
        fun addArticle(@Body article: JSONObject): DynamicRequest

        /**
         * This method has no HTTP method annotation, and executing it delivers an error with code
         * -1.
         */
        fun unannotated(): DynamicRequest
    }

    /**
     * One LightNetwork per test instance; its HttpManager both sends the requests and holds the
     * tracked headers checked afterwards.
     */
    private val lightNetwork = LightNetwork(RuntimeEnvironment.getApplication())

    /**
     * Built for each server because the base url contains that server's port.
     */
    private fun service(server: LocalServer) =
        NetworkExecutable(lightNetwork.httpManager, server.url).create(ArticleService::class.java)

    @Test
    fun getFillsPathAndQueryAndTracksTheHeader() = LocalServer(body = "article", headers = mapOf("x-TrackHeader" to "req-7")).use { server ->
        val recorder = Recorder()
        // "a b" fills {id} percent-encoded as a%20b. The null query is left out, and lang and the
        // QueryMap entry become lang=en&page=2, in that order.
        service(server).article("a b", "en", null, mapOf("page" to "2")).execute(recorder)

        val request = server.nextRequest()
        assertEquals("GET", request.method)
        assertEquals("/articles/a%20b", request.uri.encodedPath)
        assertEquals("lang=en&page=2", request.uri.encodedQuery)
        assertEquals("article\n", recorder.await().response)
        // The x-TrackHeader value from the response is stored under the key Global.
        assertEquals(mapOf("x-TrackHeader" to "req-7"), lightNetwork.httpManager.headersManager.getTrackedHeaders("Global"))
    }

    @Test
    fun postSendsTheBody() = LocalServer(body = "{\"saved\":true}").use { server ->
        val recorder = Recorder()
        service(server).addArticle(JSONObject().put("title", "News")).execute(recorder)

        val request = server.nextRequest()
        assertEquals("POST", request.method)
        assertEquals("/articles", request.uri.path)
        // The JSONObject is sent as its compact string form.
        assertEquals("{\"title\":\"News\"}", request.body)
        assertEquals("{\"saved\":true}\n", recorder.await().response)
    }

    @Test
    fun postSendsNonAsciiTextAsUtf8() = LocalServer().use { server ->
        val recorder = Recorder()
        // The non-ASCII characters check that the body is sent as UTF-8, which is how the server
        // decodes it.
        service(server).addArticle(JSONObject().put("title", "Café für Zoë")).execute(recorder)

        // Awaiting first guarantees that the exchange has happened before the recorded request is
        // read.
        recorder.await()
        assertEquals("{\"title\":\"Café für Zoë\"}", server.nextRequest().body)
    }

    @Test
    fun errorsArriveAsHttpError() = LocalServer(status = 404).use { server ->
        val notFound = Recorder()
        service(server).addArticle(JSONObject()).execute(notFound)
        // A 404 arrives through onError with the status code and reason phrase, and onResponse is
        // never called.
        assertEquals(404, notFound.await().error!!.mCode)
        assertEquals("Not Found", notFound.error!!.mMessage)
        assertNull(notFound.response)

        val unannotated = Recorder()
        service(server).unannotated().execute(unannotated)
        // error is read right after execute, without awaiting, so this failure is delivered while
        // execute runs.
        assertEquals(-1, unannotated.error!!.mCode)
    }
}
