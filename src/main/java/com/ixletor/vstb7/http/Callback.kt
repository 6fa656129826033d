/*
 * Receives an enqueued Call's outcome: either a failure exception or a non-null body.
 */
package com.ixletor.vstb7.http

interface Callback<ReqBody, ResBody> {
    fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException)
    fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody & Any)
}
