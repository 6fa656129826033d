/*
 * Registers a client device with the platform by POSTing the client's id, and a proxy client's id
 * when one is given, to the device-registration path under the configured endpoint. The call is
 * wrapped with the platform authorizer and awaited. Its single-data envelope is then unwrapped
 * into a registration token or an error.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.internal.model.DeviceRegistrationRequest
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

import java.lang.reflect.ParameterizedType

private const val DEVICE_REGISTER = "device/app/register"

internal class ClientRegistrationServiceImpl(
    private val deviceRegistrationEndpoint: String,
    private val platformAuthorizer: PlatformAuthorizer
) : ClientRegistrationService {

    override suspend fun registerClient(
        platformClient: PlatformClient,
        platformProxyClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error> {
        // A null proxy client yields a null proxy id in the payload, and registration still
        // proceeds.
        val payload = DeviceRegistrationRequest(
            platformClient.id,
            platformProxyClient?.id
        )

        // The Moshi parameterized type describes the generic envelope, so the body decodes as
        // SingleDataResponse of ClientRegistrationToken rather than a raw type. The same type
        // object is passed to both the authorized wrapper and the inner call.
        return platformHttpClient.let { httpClient ->
            val responseType: ParameterizedType =
                Types.newParameterizedType(SingleDataResponse::class.java, ClientRegistrationToken::class.java)
            AuthorizedHttpCall(
                platformAuthorizer,
                httpClient,
                DeviceRegistrationRequest::class.java,
                responseType,
                httpClient.callWith<DeviceRegistrationRequest, SingleDataResponse<ClientRegistrationToken>>(
                    DeviceRegistrationRequest::class.java,
                    responseType
                ) {
                    url(url = deviceRegistrationEndpoint)
                    pathSegment(DEVICE_REGISTER)
                    post(payload)
                }
            )
        }.awaitPlatformResult()
            .resolveServiceSingleDataResult()
    }
}
