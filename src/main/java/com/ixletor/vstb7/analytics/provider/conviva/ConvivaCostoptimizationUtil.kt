/*
 * Fetches playback-session threshold data from the throttler service and decides whether reporting
 * stays on for a stream. getPlaybackSessionThresholdData posts the request through an authorizing
 * HTTP call on an IO coroutine and reports the outcome through the callback. shouldEnableReporting
 * is pure and needs no prior fetch; it reads only the threshold for the live or VOD case.
 */
package com.ixletor.vstb7.analytics.provider.conviva

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceRequest
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerServiceResponse
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Fetches the analytics throttler service response using an AuthorizedHttpCall.
 */
fun getPlaybackSessionThresholdData(
    url: String,
    platformAuthorizer: PlatformAuthorizer,
    request: AnalyticsThrottlerServiceRequest,
    callback: Callback<AnalyticsThrottlerServiceResponse, Error>
) {
    // Each call builds its own scope, so the function returns at once and the callback runs later
    // on an IO worker thread.
    CoroutineScope(Dispatchers.IO + SupervisorJob()).launch {
        try {
            val client = FoundationFactory.defaultPlatformHttpClient()

// The response body is parsed as SingleDataResponse<AnalyticsThrottlerServiceResponse>, and the
// same type is given to both the authorized wrapper and the inner call.
val responseType = Types.newParameterizedType(
    SingleDataResponse::class.java,
    AnalyticsThrottlerServiceResponse::class.java
)

            val authCall = AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = client,
                requestSerializationType = AnalyticsThrottlerServiceRequest::class.java,
                responseDeSerializationType = responseType,
                internalCall = client.callWith<AnalyticsThrottlerServiceRequest, SingleDataResponse<AnalyticsThrottlerServiceResponse>>(AnalyticsThrottlerServiceRequest::class.java,responseType,  build = {
                    url(url)
                    post(request)
                })
            )

            // The service envelope is unwrapped into Success carrying the payload or Failure
            // carrying an error.
            when (val response = authCall.awaitPlatformResult().resolveServiceSingleDataResult()) {
                is Result.Success -> {
                    callback.complete(response.value, null)
                }
                is Result.Failure -> {
                    analyticsLogger.info {response.value.errorMessage }
                    callback.complete(null, response.value.internalError)
                }
            }
        } catch (e: Exception) {
            analyticsLogger.error(e) { "getPlaybackSessionThresholdData failed: ${e.message}" }
            // Any thrown exception reaches the callback with both value and error null, so callers
            // must handle that case.
            callback.complete(null, null)
        }
    }
}

fun shouldEnableReporting(
    isLive: Boolean,
    liveThresholdMs: Long?,
    vodThresholdMs: Long?
): Boolean {
    return if (isLive) {
        // Only an explicit 0 disables reporting; a null or any other value keeps it on. For
        // example, a live stream with liveThresholdMs 0 gives false, while 30000 or null gives
        // true, and vodThresholdMs is ignored.
        liveThresholdMs == null || liveThresholdMs != 0L
    } else {
        vodThresholdMs == null || vodThresholdMs != 0L
    }
}
