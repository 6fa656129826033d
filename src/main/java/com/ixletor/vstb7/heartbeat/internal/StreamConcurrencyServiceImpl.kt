/*
 * Registers and releases stream-concurrency slots for a device on a platform endpoint. putStream
 * sends an authorized PUT to user/stream/create whose body holds the device and content
 * identifiers, plus an X-Heartbeat header when a token is given. deleteStream sends an authorized
 * DELETE to user/stream/delete/<deviceId> and repeats the device id in the body. Each call builds
 * its request with callWith, wraps it in AuthorizedHttpCall with platformAuthorizer, suspends on
 * awaitPlatformResult and maps the body-less reply to Result<Unit, Error>.
 */
package com.ixletor.vstb7.heartbeat.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.StreamConcurrencyService
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.resolveServiceNoDataResult

/**
 * Header name read only by putStream, and sent only when a heartbeat token is supplied.
 */
private const val HEARTBEAT_TOKEN_HEADER_KEY = "X-Heartbeat"

internal class StreamConcurrencyServiceImpl internal constructor(
  private val streamConcurrencyEndPointURL: String,
  private val platformAuthorizer: PlatformAuthorizer,
  private val logger: Logger) : StreamConcurrencyService {

  override suspend fun deleteStream(deviceId: String): Result<Unit, Error> {
    val httpClient = defaultHeartbeatHttpClient
    // A new AuthorizedHttpCall is built for each request, so no call object is shared between
    // invocations.
    val httpCall = AuthorizedHttpCall(
      platformAuthorizer,
      httpClient,
      StreamConcurrencyRequest::class.java,
      NoDataResponse::class.java,
      httpClient.callWith<StreamConcurrencyRequest, NoDataResponse>(StreamConcurrencyRequest::class.java, NoDataResponse::class.java) {
        url(streamConcurrencyEndPointURL)
        // The device id is placed in the path as given, and it is also sent in the DELETE body
        // below.
        pathSegment("user/stream/delete/$deviceId")
        delete(StreamConcurrencyRequest(deviceId))
      })

    // Suspends until the call finishes, then turns the reply into a Unit success or an Error.
    return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
  }

  override suspend fun putStream(deviceId: String,
                                 contentId: String?,
                                 catalogType: String?,
                                 primaryContentId: String?,
                                 heartbeatToken: String?): Result<Unit, Error> {
    // Any null content fields are passed to the request unchanged.
    val streamConcurrencyRequest =
      StreamConcurrencyRequest(deviceId = deviceId,
                               contentId = contentId,
                               primaryContentId = primaryContentId,
                               catalogType = catalogType)
    // The map stays empty when heartbeatToken is null, so no X-Heartbeat header goes out;
    // otherwise it holds exactly that one entry.
    val headers = mutableMapOf<String, String>().apply {
      heartbeatToken?.let {
        set(HEARTBEAT_TOKEN_HEADER_KEY, it)
      }
    }

    val httpClient = defaultHeartbeatHttpClient
    val httpCall = AuthorizedHttpCall(
      platformAuthorizer,
      httpClient,
      StreamConcurrencyRequest::class.java,
      NoDataResponse::class.java,
      httpClient.callWith<StreamConcurrencyRequest, NoDataResponse>(StreamConcurrencyRequest::class.java, NoDataResponse::class.java) {
        url(streamConcurrencyEndPointURL)
        pathSegment("user/stream/create")
        headers(headers)
        put(streamConcurrencyRequest)
      })

    return httpCall.awaitPlatformResult().resolveServiceNoDataResult()
  }
}
