package com.ixletor.vstb7.http

import com.ixletor.vstb7.error.Error

/** [CallInterruptedException] is an [HttpClientException] which says that the [Call.execute] thread has been interrupted. */

class CallInterruptedException(message: String,
                               cause: Throwable? = null,
                               errorfulCause: Error? = null): HttpClientException(message, cause, errorfulCause)
