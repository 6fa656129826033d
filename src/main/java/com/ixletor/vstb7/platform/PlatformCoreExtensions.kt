/*
 * Wraps HTTP calls to platform services for an anonymous token, an Adobe Primetime token in three
 * variants and a geolocation lookup, plus one call to an Amazon bid service, each returning a
 * Result. The platform calls share the internal platform HTTP client. They decode a
 * SingleDataResponse envelope described by a Moshi parameterized type, then unwrap it with
 * awaitPlatformResult followed by resolveServiceSingleDataResult. The anonymous token call
 * authorizes first and builds its own bearer header. The other platform calls hand the prepared
 * call, the authorizer, the client and both body types to AuthorizedHttpCall. The bid call builds
 * its own client and flattens the bid response into a string map.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals
import com.ixletor.vstb7.platform.model.APSBidRequest
import com.ixletor.vstb7.platform.model.APSBidResponse
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthRequest
import com.ixletor.vstb7.platform.model.AdobePrimetimeAuthResponse
import com.ixletor.vstb7.platform.model.AnonymousToken
import com.ixletor.vstb7.platform.model.AnonymousTokenRequest
import com.ixletor.vstb7.platform.model.GeoLocation
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.squareup.moshi.Types
import java.util.concurrent.TimeUnit

/**
 * All functions live in the companion object, so callers use them through the class name, and no
 * instance state is kept between calls.
 */
class PlatformCoreExtensions {

    companion object {

        /**
         * Appended to endpointURL via pathSegment by the deprecated Primetime call and by the
         * overload taking only deviceId and deviceInfo.
         */
        private const val primeTokenPath = "platform/access/token"
        /**
         * Used only by the Primetime overload that also sends userId and profileId.
         */
        private const val primeTokenPathV2 = "platform/access/token/v2"
        private const val geoPath = "device/location/lookup"

        /**
         * Retrieves an anonymous user token.
         *
         * @param endPointURL
         *  - Url of the anonymous token endpoint
         * @param platformClient
         *  - Client details of the application to obtain anonymous user token.
         * @param platformAuthorizer
         *  - Platform authorizer instance
         *
         * @return [Result] instance wrapped with an [AnonymousToken] on success, [Error] otherwise.
         */
        suspend fun getAnonymousUserToken(
            endPointURL: String,
            platformClient: PlatformClient,
            platformAuthorizer: PlatformAuthorizer
        ): Result<AnonymousToken, Error> {

            // On failure, the authorizer's error is returned unchanged and no request is sent; on
            // success, its access token feeds the headers below.
            return when (val authResult = platformAuthorizer.ensureAuthorization()) {
                is Result.Success -> {
                    val authData = authResult.value

                    val anonymousTokenRequest = AnonymousTokenRequest(
                        deviceId = platformClient.id
                    )
                    // Headers are built by hand here instead of through AuthorizedHttpCall: a
                    // bearer token from the authorization result and the client id from the
                    // authorizer's config.
                    val headers = mapOf(
                        "Authorization" to "Bearer ${authData.accessToken}",
                        "X-Client-Id" to platformAuthorizer.platformAuthConfig.xClientID
                    )

                    // A parameterized type keeps the AnonymousToken type argument so the generic
                    // SingleDataResponse body can be decoded; a plain class object would carry no
                    // type argument.
                    val type =
                        Types.newParameterizedType(
                            SingleDataResponse::class.java,
                            AnonymousToken::class.java
                        )
                    val platformHttpClient = _PlatormCoreInternals.platformHttpClient
                    // The endpoint URL is used exactly as given, with no path segment appended,
                    // and the request carrying the client's id as deviceId is sent as a POST body.
                    platformHttpClient.callWith<AnonymousTokenRequest, SingleDataResponse<AnonymousToken>>(AnonymousTokenRequest::class.java, type) {
                        url(endPointURL)
                        headers(headers)
                        post(anonymousTokenRequest)
                    }.awaitPlatformResult().resolveServiceSingleDataResult()
                }
                is Result.Failure -> Result.Failure(authResult.value)
            }
        }

        /**
         * Sends the same request as the four-argument overload to the same v1 path, except that
         * the caller builds the AdobePrimetimeAuthRequest.
         */
        @Deprecated(message = "Use overloaded function call. Note: This API will be removed in the future release")
        suspend fun getAdobePrimetimeToken(
            endPointURL: String,
            request: AdobePrimetimeAuthRequest,
            platformAuthorizer: PlatformAuthorizer
        ): Result<AdobePrimetimeAuthResponse, Error> {

            val platformHttpClient = _PlatormCoreInternals.platformHttpClient
            val type =
                Types.newParameterizedType(SingleDataResponse::class.java, AdobePrimetimeAuthResponse::class.java)
            // The request and response types and the prepared call go to AuthorizedHttpCall
            // together with the authorizer, and the awaited result is unwrapped from the envelope
            // like every other platform call here.
            return AuthorizedHttpCall(
                platformAuthorizer,
                platformHttpClient,
                AdobePrimetimeAuthRequest::class.java,
                type,
                platformHttpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(
                    AdobePrimetimeAuthRequest::class.java, type
                ) {
                    url(endPointURL)
                    pathSegment(primeTokenPath)
                    post(request)
                }
            ).awaitPlatformResult().resolveServiceSingleDataResult()
        }

        /**
         * A GET with no body, so Unit stands as the request type passed to callWith and
         * AuthorizedHttpCall.
         */
        suspend fun getGeoLocation(
            endPointURL: String,
            platformAuthorizer: PlatformAuthorizer,
            queryParameters: Map<String, String>?
        ): Result<GeoLocation, Error> {

            val platformHttpClient = _PlatormCoreInternals.platformHttpClient
            val type = Types.newParameterizedType(SingleDataResponse::class.java, GeoLocation::class.java)
            return AuthorizedHttpCall(
                platformAuthorizer,
                platformHttpClient,
                Unit::class.java,
                type,
                platformHttpClient.callWith<Unit, SingleDataResponse<GeoLocation>>(
                    Unit::class.java, type
                ) {
                    url(endPointURL)
                    pathSegment(geoPath)
                    // When queryParameters is null, the lookup is sent with no query string added.
                    queryParameters?.let {
                        queryParameters(it)
                    }
                    get()
                }
            ).awaitPlatformResult().resolveServiceSingleDataResult()
        }

        /**
         * Builds the request from deviceId and deviceInfo only and posts it to the v1 token path.
         */
        suspend fun getAdobePrimetimeToken(
            endPointURL: String,
            deviceId: String,
            deviceInfo: String,
            platformAuthorizer: PlatformAuthorizer
        ): Result<AdobePrimetimeAuthResponse, Error> {

            val request = AdobePrimetimeAuthRequest(deviceId, deviceInfo)

            val platformHttpClient = _PlatormCoreInternals.platformHttpClient
            val type =
                Types.newParameterizedType(SingleDataResponse::class.java, AdobePrimetimeAuthResponse::class.java)
            return AuthorizedHttpCall(
                platformAuthorizer,
                platformHttpClient,
                AdobePrimetimeAuthRequest::class.java,
                type,
                platformHttpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(
                    AdobePrimetimeAuthRequest::class.java, type
                ) {
                    url(endPointURL)
                    pathSegment(primeTokenPath)
                    post(request)
                }
            ).awaitPlatformResult().resolveServiceSingleDataResult()

        }

        /**
         * Unlike the four-argument overload, this one also sends userId and a nullable profileId,
         * and it posts to the v2 token path.
         */
        suspend fun getAdobePrimetimeToken(
            endPointURL: String,
            deviceId: String,
            deviceInfo: String,
            userId: String,
            profileId: String?,
            platformAuthorizer: PlatformAuthorizer
        ): Result<AdobePrimetimeAuthResponse, Error> {

            val request = AdobePrimetimeAuthRequest(
                deviceId = deviceId,
                deviceInfo = deviceInfo,
                userId = userId,
                profileId = profileId
            )

            val platformHttpClient = _PlatormCoreInternals.platformHttpClient
            val type =
                Types.newParameterizedType(SingleDataResponse::class.java, AdobePrimetimeAuthResponse::class.java)
            return AuthorizedHttpCall(
                platformAuthorizer,
                platformHttpClient,
                AdobePrimetimeAuthRequest::class.java,
                type,
                platformHttpClient.callWith<AdobePrimetimeAuthRequest, SingleDataResponse<AdobePrimetimeAuthResponse>>(
                    AdobePrimetimeAuthRequest::class.java, type
                ) {
                    url(endPointURL)
                    pathSegment(primeTokenPathV2)
                    post(request)
                }
            ).awaitPlatformResult().resolveServiceSingleDataResult()

        }

        /**
         * Gets APS (Amazon Publisher Services) bids for the given request.
         * This method makes a call to the Amazon bid service and returns a map of amazon targeting parameters.
         *
         * @param endPointURL
         * The Amazon bid service endpoint URL for fetching bids
         * @param request
         * The `APSBidRequest` object containing the bid information, including the device's user agent.
         *
         * @return [Result] instance wrapped with Map<String, String> containing amazon targeting parameters on success, [HttpClientException] otherwise.
         * The map includes:
         *  - amznregion: comma-separated regions
         *  - amznbrmId: comma-separated BRM IDs
         *  - amznslots: comma-separated slots of all bids
         */
        suspend fun getAmazonPublisherServicesBids(
            endPointURL: String,
            request: APSBidRequest
        ): Result<Map<String, String>, HttpClientException> {
            // A new client is built on every call from the default platform factory instead of the
            // shared platform client, with 15-second connect, read and write timeouts. Its user
            // agent is taken from request.device.
            val httpClient = FoundationFactory.defaultPlatformFactory().httpClientBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .userAgent(request.device.userAgent)
                .build()
            // The response is decoded directly as APSBidResponse with no SingleDataResponse
            // envelope, and no authorization header is added.
            val result = httpClient.callWith<APSBidRequest, APSBidResponse>(APSBidRequest::class.java, APSBidResponse::class.java) {
                url(endPointURL)
                header("Accept", "application/json")
                post(request)
            }.awaitResult()
            // A failure passes through as the HttpClientException from awaitResult, with no
            // conversion to the platform Error type.
            return when (result) {
                is Result.Success -> {
                    val response = result.value
                    // On success all three keys are always set, even when a list is empty, in
                    // which case its value is the empty string.
                    val targeting = mutableMapOf<String, String>().apply {
                        // Regions and BRM IDs are each joined with commas, so regions ["us", "eu"]
                        // give amznregion "us,eu".
                        response.extension.let { ext ->
                            this["amznregion"] = ext.regions.joinToString(",")
                            this["amznbrmId"] = ext.brmIDs.joinToString(",")
                        }
                        // Slots are gathered across every bid of every seat bid, keeping their
                        // order. For example, seat A with bids holding [s1, s2] and [s3], followed
                        // by seat B with [s4], gives amznslots "s1,s2,s3,s4".
                        response.seatBids.flatMap { seatBid ->
                            seatBid.bids.flatMap { bid ->
                                bid.bidExtension.targeting.slots
                            }
                        }.let { slots ->
                            this["amznslots"] = slots.joinToString(",")
                        }
                    }
                    Result.Success(targeting)
                }
                is Result.Failure -> Result.Failure(result.value)
            }

        }
    }
}
