/*
 * Sends three kinds of authorized POST requests to the platform: content authorization, partner
 * authorization and license refresh. Each public method first signs a short-lived device JWT
 * carrying the request's device id and places it in the X-Device-Id header, then merges any caller
 * headers over it. It then builds a call wrapped with the platform authorizer, awaits it and
 * unwraps the single-data envelope into a typed result. Content authorization always uses its
 * required endpoint. The partner and license calls use optional endpoints and return a failure
 * without sending anything when theirs is null.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.jwt.JWTCreator
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.awaitPlatformResult
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.platformServiceTime
import com.ixletor.vstb7.platform.resolveServiceSingleDataResult
import com.squareup.moshi.Types

import java.lang.reflect.ParameterizedType
import java.util.concurrent.TimeUnit

/**
 * Audience claim written into every device JWT built by generateDeviceJWS.
 */
private const val DEFAULT_AUDIENCE = "playback-auth-service"

private const val CONTENT_AUTHORIZE = "media/content/authorize"
private const val PARTNER_AUTHORIZE = "partner/content/authorize"
private const val LICENSE_REFRESH = "media/license/refresh"

/**
 * The signed device id travels inside the JWT under this claim name, and the whole JWT is sent in
 * the header named below.
 */
private const val JWT_CLAIM_DEVICEID = "deviceId"
private const val HEADER_X_DEVICE_ID = "X-Device-Id"

internal class ContentAuthorizationServiceImpl(
    private val contentAuthServiceEndpointURL: String,
    private val licenseRefreshServiceEndpointURL: String? = null,
    private val syndicationSSOEndPointURL: String? = null,
    private val platformAuthorizer: PlatformAuthorizer
) : ContentAuthorizationService {
    /**
     * Builds the compact signed JWT for the X-Device-Id header. tokenExpiry is in seconds and is
     * converted to milliseconds before being added, so iat and exp are both millisecond values.
     * For example, with a service time of 1,700,000 ms and tokenExpiry 60, iat is 1,700,000 and
     * exp is 1,760,000. A service time of zero or less counts as unknown.
     */
    private fun generateDeviceJWS(
        signingAlgorithm: Algorithm,
        tokenExpiry: Long,
        deviceID: String,
    ): String {
        // Prefer the platform's server time; fall back to the local clock when it is not known.
        val payloadExpiry = (platformServiceTime().takeIf { it > 0L }
            ?: System.currentTimeMillis()).let { currentTime ->
            currentTime to (currentTime + TimeUnit.SECONDS.toMillis(tokenExpiry))
        }

        return JWTCreator.create {
            algorithm(signingAlgorithm)
            payload {
                customClaim(JWT_CLAIM_DEVICEID, deviceID)
                aud(DEFAULT_AUDIENCE)
                iat(payloadExpiry.first)
                exp(payloadExpiry.second)
            }
        }.jws()
    }

    /**
     * Posts to the required content auth endpoint; unlike the other two methods, it has no
     * null-endpoint branch.
     */
    override suspend fun authorize(
        request: ContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ): Result<ContentAuthorizationToken, Error> {
        val headerMap = mutableMapOf<String, String>()
        headerMap[HEADER_X_DEVICE_ID] = generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceID)
        // Caller headers are merged after the generated one, so a caller-supplied X-Device-Id key
        // replaces the signed device token.
        headers?.let { headerMap.putAll(it) }

        // The parameterized response type lets the JSON layer decode the generic envelope as
        // SingleDataResponse of ContentAuthorizationToken. The same type object is given to both
        // the authorized wrapper and the inner call.
        return platformHttpClient.let { httpClient ->
            val responseType: ParameterizedType =
                Types.newParameterizedType(SingleDataResponse::class.java, ContentAuthorizationToken::class.java)
            AuthorizedHttpCall(
                platformAuthorizer,
                httpClient,
                ContentAuthorizationRequest::class.java,
                responseType,
                httpClient.callWith<ContentAuthorizationRequest, SingleDataResponse<ContentAuthorizationToken>>(
                    ContentAuthorizationRequest::class.java,
                    responseType
                ) {
                    url(contentAuthServiceEndpointURL)
                    pathSegment(CONTENT_AUTHORIZE)
                    headers(headerMap)
                    post(request)
                }
            )
        }.awaitPlatformResult()
            .resolveServiceSingleDataResult()
    }

    override suspend fun authorizePartner(
        request: PartnerContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ): Result<PartnerAuthorizationData, Error> {
        val headerMap = mutableMapOf<String, String>()
        headerMap[HEADER_X_DEVICE_ID] = generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceID)
        headers?.let { headerMap.putAll(it) }

        // When syndicationSSOEndPointURL is null, no request is sent and a failure is returned,
        // even though the device JWT above has already been signed.
        return syndicationSSOEndPointURL?.let { partnerAuthorizationUrl ->
            platformHttpClient.let { httpClient ->
                val responseType: ParameterizedType =
                    Types.newParameterizedType(SingleDataResponse::class.java, PartnerAuthorizationData::class.java)
                AuthorizedHttpCall(
                    platformAuthorizer,
                    httpClient,
                    PartnerContentAuthorizationRequest::class.java,
                    responseType,
                    httpClient.callWith<PartnerContentAuthorizationRequest, SingleDataResponse<PartnerAuthorizationData>>(
                        PartnerContentAuthorizationRequest::class.java,
                        responseType
                    ) {
                        url(partnerAuthorizationUrl)
                        pathSegment(PARTNER_AUTHORIZE)
                        headers(headerMap)
                        post(request)
                    }
                )
            }.awaitPlatformResult()
                .resolveServiceSingleDataResult()
        } ?: Result.Failure(Error(262, "syndication SSO End Point Service URL not set"))
    }

    override suspend fun refreshLicense(
        request: LicenseRefreshRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ): Result<LicenseRefreshResponse, Error> {
        val headerMap = mutableMapOf<String, String>()
        // License refresh reads deviceId from its request, while the other two request types
        // expose deviceID.
        headerMap[HEADER_X_DEVICE_ID] = generateDeviceJWS(signingAlgorithm, tokenExpiry, request.deviceId)
        headers?.let { headerMap.putAll(it) }

        // Follows the same optional-endpoint pattern as authorizePartner: a null
        // licenseRefreshServiceEndpointURL short-circuits to a failure with its own message.
        return licenseRefreshServiceEndpointURL?.let { refreshURL ->
            platformHttpClient.let { httpClient ->
                val responseType: ParameterizedType =
                    Types.newParameterizedType(SingleDataResponse::class.java, LicenseRefreshResponse::class.java)
                AuthorizedHttpCall(
                    platformAuthorizer,
                    httpClient,
                    LicenseRefreshRequest::class.java,
                    responseType,
                    httpClient.callWith<LicenseRefreshRequest, SingleDataResponse<LicenseRefreshResponse>>(
                        LicenseRefreshRequest::class.java,
                        responseType
                    ) {
                        url(refreshURL)
                        pathSegment(LICENSE_REFRESH)
                        headers(headerMap)
                        post(request)
                    }
                )
            }.awaitPlatformResult()
                .resolveServiceSingleDataResult()
        } ?: Result.Failure(Error(262, "License Refresh Service Endpoint URL not set"))
    }
}
