/*
 * Adapts OkHttp's SSE callbacks to a single handler that takes Result<String, String>. Each
 * event's data is forwarded as Success. A failure is reduced to one message and forwarded as
 * Failure. Open and close are only logged.
 */
package com.ixletor.vstb7.http.internal.sse

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.defaultLogger
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

class OkHttpServerSentEventSourceListener(
        private val sseDataHandler: (Result<String, String>) -> Unit): EventSourceListener() {
    override fun onClosed(eventSource: EventSource) {
        super.onClosed(eventSource)
        defaultLogger.debug { "Connection Closed" }
    }

    override fun onEvent(
            eventSource: EventSource,
            id: String?,
            type: String?,
            data: String
    ) {
        super.onEvent(eventSource, id, type, data)
        defaultLogger.debug { "On Event Received. Data: $data" }
        // Only the data is forwarded; the event id and type are dropped.
        sseDataHandler.invoke(Result.Success(data))
    }

    override fun onFailure(
            eventSource: EventSource,
            t: Throwable?,
            response: Response?
    ) {
        super.onFailure(eventSource, t, response)
        // Picks the first non-blank message in this order: the throwable's message, then the
        // response's status and message, then "Unknown Failure". Example: with no throwable and a
        // 503 response whose message is "Service Unavailable", the result is "Response HTTP status
        // code: 503 - Service Unavailable".
        val error = t?.message.takeUnless { it.isNullOrBlank() } ?:
            response?.message?.let { "Response HTTP status code: ${response.code} - $it" }.takeUnless { it.isNullOrBlank() } ?:
                "Unknown Failure"
        defaultLogger.debug { "On Failure: $error" }
        defaultLogger.debug { "Event Source request URL: ${eventSource.request().url}" }
        sseDataHandler.invoke(Result.Failure(error))
    }

    override fun onOpen(
            eventSource: EventSource,
            response: Response
    ) {
        super.onOpen(eventSource, response)
        defaultLogger.debug { "Connection Opened" }
    }

}
