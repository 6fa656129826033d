/*
 * Wraps an OkHttp response as a ResponseBody. The body is read once through bytes() and kept in
 * byteArray, so later calls reuse those bytes.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.ResponseBody
import okhttp3.Response
import java.io.ByteArrayInputStream
import java.io.InputStream

internal class RawResponse(private val internalResponse: Response) : ResponseBody {

    /**
     * Stays null until bytes() first runs; after that it holds the whole body, or an empty array
     * when there is no body.
     */
    private var byteArray: ByteArray? = null

    /**
     * Once bytes() has filled the cache, this returns a fresh stream over the cached bytes. Before
     * that, it returns the live OkHttp body stream.
     */
    override fun byteStream(): InputStream = byteArray?.let { ByteArrayInputStream(it) } ?: internalResponse.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0))

    override fun bytes(): ByteArray {
        if (byteArray == null) {
            byteArray = internalResponse.body?.bytes() ?: ByteArray(0)
        }
        return byteArray!!
    }

    override fun contentLength(): Long = internalResponse.body?.contentLength() ?: -1

    /**
     * With no body or no media type, the safe call yields null, and toString() turns it into the
     * text "null".
     */
    override fun contentType(): String = internalResponse.body?.contentType().toString()


    override fun toString() = buildString {
        append("{")
        append("contentType= ${contentType()}, ")
        append("contentLength= ${contentLength()}, ")
        // Calls bytes(), so printing this object also caches the body.
        append("body= ${String(bytes())} ")
        append("}")
    }
}
