/*
 * Opens a server-sent-event stream with OkHttp and hands each event to a caller's handler. The
 * constructor builds one client, with the connect timeout in seconds and the read timeout in
 * minutes, and one request for the given URL. Each enqueue call starts a coroutine on an IO-backed
 * scope and creates a fresh OkHttpServerSentEventSource from that shared client and request. The
 * source's Results are forwarded to the handler, and the source is released when a Failure
 * arrives.
 */
package com.ixletor.vstb7.http

import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.internal.sse.OkHttpServerSentEventSource
import com.ixletor.vstb7.logging.Logger
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

private const val DEFAULT_CONNECTION_TIMEOUT_SECONDS = 10L

/**
 * The read timeout is applied in minutes, so this default lets the stream stay silent for up to
 * two hours.
 */
private const val DEFAULT_READ_TIMEOUT_MINUTES = 120L

/** @suppress */
internal val defaultLogger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("SERVER_SENT_EVENTS")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }

/**
 * @param connectionTimeout seconds
 * @param readTimeout minutes
 */
@Instrumented
public class HttpServerSentEventClient(
    connectionTimeout: Long = DEFAULT_CONNECTION_TIMEOUT_SECONDS,
    readTimeout: Long = DEFAULT_READ_TIMEOUT_MINUTES,
    sseSourceUrl: String
) {
    /**
     * A coroutine scope meant to be used in an interface that exposes suspension functions by itself.
     */
    private var internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(connectionTimeout, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.MINUTES)
        .build()

    /**
     * header sets the first Accept value and addHeader appends a second, so the request carries
     * both JSON at weight 0.5 and text/event-stream.
     */
    private val httpRequest: Request = Request.Builder()
        .url(sseSourceUrl)
        .header(HTTP_REQUEST_HEADER_ACCEPT, HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE)
        .addHeader(HTTP_REQUEST_HEADER_ACCEPT, HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_EVENT_TYPE)
        .build()

    public fun enqueue(sseDataHandler: (Result<String, String>) -> Unit) {
        // With SupervisorJob, one failed launch does not cancel the scope, so later enqueue calls
        // can still run.
        internalCoroutineScope.launch {
            val oKHttpServerSentEventSource = OkHttpServerSentEventSource(httpClient, httpRequest)
            oKHttpServerSentEventSource.create { serverSentEvent ->
                if (serverSentEvent is Result.Failure) {
                    // Release runs before the handler sees the failure.
                    oKHttpServerSentEventSource.release()
                }
                sseDataHandler(serverSentEvent)
            }
        }
    }

    public companion object {
        public const val HTTP_REQUEST_HEADER_ACCEPT: String = "Accept"
        public const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_MIME_TYPE: String = "application/json; q=0.5"
        public const val HTTP_REQUEST_HEADER_ACCEPT_RESPONSE_EVENT_TYPE: String = "text/event-stream"
    }
}
