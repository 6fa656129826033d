/*
 * Sends a heartbeat POST for one configured content item and device and returns the parsed
 * HeartbeatResponse. Each call builds a HeartbeatRequest from the constructor values, adding the
 * optional offset and the primary content details. It merges the caller's token into a copy of the
 * configured headers and wraps the call with the platform authorizer in an AuthorizedHttpCall
 * before awaiting it. The result is read from a single-data envelope, and an IllegalStateException
 * during that step becomes a success with a null body.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.HeartbeatService
import com.ixletor.vstb7.heartbeat.model.HeartbeatRequest
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

/**
 * Service that sends heartbeat updates for a content item
 *
 * @property contentId content id
 * @property deviceId device id
 * @property heartbeatEndPointURL HeartBeat endpoint
 * @property platformAuthorizer platform authorizer
 * @property headers headers to pass for calling heartbeat api
 * @property logger logger
 * @property catalogType catalog type
 * @property primaryContentId primary content id
 */
internal class HeartbeatServiceImpl(
    private val contentId: String,
    private val deviceId: String,
    private val heartbeatEndPointURL: String,
    private val platformAuthorizer: PlatformAuthorizer,
    private var headers: Map<String, String>? = null,
    private val logger: Logger,
    private val catalogType: String? = null,
    private val primaryContentId: String? = null
) : HeartbeatService {

    override suspend fun heartbeat(
        heartbeatToken: String,
        offsetMs: Long?
    ): Result<HeartbeatResponse?, Error> {
        // A null offsetMs leaves the offset argument out, so the request keeps whatever default
        // HeartbeatRequest declares for it.
        var request = if (offsetMs == null) {
            HeartbeatRequest(deviceId = deviceId, itemId = contentId)
        } else {
            HeartbeatRequest(deviceId = deviceId, itemId = contentId, offsetMs = offsetMs)
        }
        // catalogType is copied in only when primaryContentId is non-null. A catalog type without
        // a primary id is never sent, while a primary id with a null catalog type sends null.
        primaryContentId?.let {
            request = request.copy(catalogType = catalogType, primaryContentId = it)
        }
        // Combine heartbeat token and QP headers
        val modifiedHeaders = headers?.toMutableMap() ?: mutableMapOf()
        // The token goes into a fresh copy, so the stored headers never change between calls. Any
        // X-Heartbeat entry already in them is overwritten by this token.
        modifiedHeaders[HEARTBEAT_TOKEN_HEADER_KEY] = heartbeatToken

        val httpClient = defaultHeartbeatHttpClient
        // The response type is built at runtime because the generic
        // SingleDataResponse<HeartbeatResponse> is erased. The same type is passed to both the
        // wrapper and the inner call.
        val requestType =
            Types.newParameterizedType(SingleDataResponse::class.java, HeartbeatResponse::class.java)
        val platformCall =
            AuthorizedHttpCall(
                platformAuthorizer = platformAuthorizer,
                internalHttpClient = httpClient,
                requestSerializationType = HeartbeatRequest::class.java,
                responseDeSerializationType = requestType,
                internalCall =
                httpClient.callWith<HeartbeatRequest, SingleDataResponse<HeartbeatResponse>>(HeartbeatRequest::class.java, requestType) {
                    url(heartbeatEndPointURL)
                    // The fixed path is added after the configured endpoint URL.
                    pathSegment("user/heartbeat/update")
                    headers(modifiedHeaders)
                    post(request)
                }
            )

        val serviceResponse = platformCall.awaitPlatformResult()

        // Only IllegalStateException is caught; it is logged and turned into Success(null), so
        // callers must handle a null response. Other exceptions propagate.
        return try {
            serviceResponse.resolveServiceSingleDataResult()
        } catch (e: IllegalStateException) {
            logger.debug { "Got heartbeat response with no blackout action." }
            Result.Success(null)
        }
    }
}

private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"
