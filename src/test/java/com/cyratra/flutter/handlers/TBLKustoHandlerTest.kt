/*
 * Checks how TBLKustoHandler sends an event. It issues a GET to the url in the KUSTO_URL_PROPERTY
 * system property, puts the request's JSON body in the data query parameter, and delivers the
 * answer to the given NetworkResponse. kustoHandler sets the property before creating the handler,
 * and clearCollector removes it after each test.
 */
package com.cyratra.flutter.handlers

import com.cyratra.flutter.LocalServer
import com.cyratra.flutter.Recorder
import com.cyratra.flutter.gueh.exception.TBLExceptionData
import com.cyratra.flutter.kusto.TBLGlobalException
import com.cyratra.flutter.kusto.TBLKustoRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TBLKustoHandlerTest {
    @After
    fun clearCollector() {
        System.clearProperty(TBLKustoHandler.KUSTO_URL_PROPERTY)
    }

    private fun kustoHandler(server: LocalServer): TBLKustoHandler {
        // Set before the handler is created and used, which points it at this server's /events
        // path.
        System.setProperty(TBLKustoHandler.KUSTO_URL_PROPERTY, server.url + "events")
        return TBLKustoHandler(RuntimeEnvironment.getApplication())
    }

    @Test
    fun sendsTheRequestJsonAsDataQuery() = LocalServer().use { server ->
        val recorder = Recorder()
        kustoHandler(server).sendEventToKusto(TBLGlobalException(TBLExceptionData(IllegalStateException("boom"))), recorder)

        val request = server.nextRequest()
        assertEquals("GET", request.method)
        assertEquals("/events", request.uri.path)
        val data = request.data()
        assertEquals("UncaughtException", data.getString("event_type"))
        assertEquals("boom", data.getString("exceptionMessage"))
        // appid and xPlatform appear in the data even though the event was built only from an
        // exception.
        assertEquals("com.news.graytv", data.getString("appid"))
        assertEquals("Flutter", data.getString("xPlatform"))
        // The delivered text ends with a newline that the server's body "ok" does not contain.
        assertEquals("ok\n", recorder.await().response)
    }

    @Test
    fun aNullBodyIsSentWithoutData() = LocalServer().use { server ->
        val recorder = Recorder()
        val noBody = object : TBLKustoRequest() {
            override fun getEventType() = "Empty"
            override fun getTag() = "Empty"
            // With a null JSON body the request carries no data parameter at all.
            override fun getJsonBody(): JSONObject? = null
        }
        kustoHandler(server).sendEventToKusto(noBody, recorder)

        assertNull(server.nextRequest().uri.getQueryParameter("data"))
        // Sending without data still completes without an error.
        assertNull(recorder.await().error)
    }
}
