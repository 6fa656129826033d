package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/**
 * Exception thrown when a response body cannot be deserialized to the actual response body type.
 */
public class ResponseDeserializationException(
    message: String,
    cause: Throwable? = null,
    errorfulCause: Error? = null
) : HttpClientException(message, cause, errorfulCause)
