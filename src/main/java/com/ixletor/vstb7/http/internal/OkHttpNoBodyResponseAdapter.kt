/*
 * Wraps an OkHttp response without reading its body: body is always null, while code, headers,
 * message and success come from the wrapped response on each access.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Response

internal class OkHttpNoBodyResponseAdapter<ResponseBodyType>(private val internalResponse: okhttp3.Response) :
    Response<ResponseBodyType> {
    override val body: ResponseBodyType?
        get() = null

    override val code get() = internalResponse.code
    override val headers get() = internalResponse.headers.toMap()
    override val message get() = internalResponse.message
    override fun isSuccessful() = internalResponse.isSuccessful
}
