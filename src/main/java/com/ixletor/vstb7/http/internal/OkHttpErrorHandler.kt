/*
 * Converts a non-success response body into an HttpClientException for the caller's failure
 * callback. The body is first turned into a string, then parsed with Moshi as an EdgeServiceError
 * when it mentions "header", or as an EdgeServiceProxyError otherwise. A null parse result or a
 * thrown Exception becomes a ResponseDeserializationException, so parse failures are returned
 * rather than thrown.
 */
package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.EdgeServiceError
import com.ixletor.vstb7.http.EdgeServiceProxyError
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.ResponseDeserializationException

/**
 * OkHttpErrorHandler converts an error response body to the HttpClientException needed for the framework
 */
internal class OkHttpErrorHandler {

    /**
     * Based on Edge Error Response header obtain underlying exception
     * @param response Error response body
     * @return HttpException based on obtained Edge service exception from error body
     */
    internal fun errorResponseConversion(response: Any): HttpClientException {
        // Byte arrays are decoded as UTF-8; any other body falls back to its string form.
        val edgeServiceErrorString: String = when (response){
            is ByteArray ->  response.toString(Charsets.UTF_8)
            else -> "$response"
        }
        return try {

                // A plain substring check picks the format, so any body containing "header", even
                // inside a value, goes to the EdgeServiceError parser.
                if( edgeServiceErrorString.contains("header")) {
                    Util.moshi.adapter(EdgeServiceError::class.java).fromJson(edgeServiceErrorString)?.header?.run {
                        // Only the first error entry becomes the cause; a null or empty list
                        // leaves the cause null.
                        CallInterruptedException(message = message, errorfulCause =
                        errors?.takeIf { it.isNotEmpty() }?.get(0)?.run { ErrorUtils.Error(errorCode = code.toInt(), errorMessage = this.description) })
                    }
                            ?: ResponseDeserializationException("Failed to deserialize Edge Service Response: $edgeServiceErrorString")
                } else {

                    Util.moshi.adapter(EdgeServiceProxyError::class.java).fromJson(edgeServiceErrorString)?.run {
                        CallInterruptedException( this.code, errorfulCause = ErrorUtils.Error(errorCode,message))
                    }
                            ?: ResponseDeserializationException("Failed to deserialize Edge Service Response: $edgeServiceErrorString")
                }
        } catch (e : Exception) { ResponseDeserializationException(e.message?:"Failed to deserialize Edge Service Response: $edgeServiceErrorString") }
    }
}
