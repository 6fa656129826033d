/*
 * Opens an OkHttp server-sent-event stream for a fixed client and request. Results are passed to a
 * handler through OkHttpServerSentEventSourceListener.
 */
package com.ixletor.vstb7.http.internal.sse

import com.ixletor.vstb7.async.Result
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.sse.EventSource
import okhttp3.sse.EventSources

class OkHttpServerSentEventSource(private val httpClient: OkHttpClient,
                                  private val httpRequest: Request) {
    /**
     * Set only by create(). If release() runs before create(), reading this lateinit property
     * throws.
     */
    private lateinit var eventSource: EventSource

    fun create(sseDataHandler: (Result<String, String>) -> Unit) {
        eventSource = OkHttpServerSentEventSourceListener(sseDataHandler).let { eventSourceListener ->
            EventSources.createFactory(httpClient).newEventSource(request = httpRequest,
                    listener = eventSourceListener)
        }
    }
    /**
     * Cancels the stream opened by the latest create() call.
     */
    fun release() {
        eventSource.cancel()
    }
}
