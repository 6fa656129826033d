/*
 * Bridges the HTTP Callback interface to a coroutine continuation so that a suspending await can
 * wait on an enqueued call.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClientException
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AwaitCallback<ReqBody, ResBody>(private val cancellableContinuation: CancellableContinuation<ResBody>): Callback<ReqBody, ResBody> {

    override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
        // The failure exception is rethrown to the caller suspended in await.
        cancellableContinuation.resumeWithException(exception)
    }

    override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody & Any) {
        // The non-null response body becomes the result of await.
        cancellableContinuation.resume(response)
    }

}
