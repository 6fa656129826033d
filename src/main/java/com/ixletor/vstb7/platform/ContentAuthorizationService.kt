package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.Algorithm
import com.ixletor.vstb7.platform.internal.ContentAuthorizationServiceImpl
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest

/**
 * The ContentAuthorizationService performs the content authorization, license refresh and sso operations
 */
interface ContentAuthorizationService {

    /**
     * Asynchronously authorizes the [request] with the platform
     * using the specified [signingAlgorithm] and [tokenExpiry].
     *
     * @param request The content authorization request which should be
     * authorized.
     * @param signingAlgorithm to be used to sign the content authorization token.
     * @param tokenExpiry the expiry of the Client Token.
     * @return A [ContentAuthorizationToken] if the authorization with the platform is successful,
     * otherwise returns the error which occurred.
     */
    suspend fun authorize(
        request: ContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ) : Result<ContentAuthorizationToken, Error>

    /**
     * Asynchronously authorizes [request] for partner.
     *
     * @param signingAlgorithm to be used to sign the content authorization token.
     * @param tokenExpiry the expiry of the Client Token.
     * @return A [PartnerAuthorizationData] if the authorization call to the platform is successful,
     * otherwise returns the error which occurred.
     */
    suspend fun authorizePartner(
        request: PartnerContentAuthorizationRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ) : Result<PartnerAuthorizationData, Error>

    /**
     * Asynchronously authorizes a License Refresh request with the platform using the
     * specified [signingAlgorithm] and [tokenExpiry].
     *
     * @param request The License Refresh request which should be authorized.
     * @param signingAlgorithm to be used to sign the content authorization token.
     * @param tokenExpiry the expiry of the Client Token.
     * @return A [LicenseRefreshResponse] if the authorization with the platform is
     *         successful, otherwise returns the error which occurred.
     */
    suspend fun refreshLicense(
        request: LicenseRefreshRequest,
        headers: Map<String, String>?,
        signingAlgorithm: Algorithm,
        tokenExpiry: Long
    ) : Result<LicenseRefreshResponse, Error>

    class Builder @JvmOverloads constructor(
        private val platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.getInstance()) {
            "PlatformAuthorizer is required"
        }
    ) {
        // Unlike ClientRegistrationService.Builder, build never checks this, so an unset endpoint
        // reaches the implementation as an empty string.
        private var contentAuthServiceEndPointURL: String = ""
        // Null means no license refresh endpoint was configured; it stays null unless set.
        private var licenseRefreshServiceEndPointURL: String? = null
        // Null means no SSO endpoint was configured; it stays null unless set.
        private var syndicationSSOEndPointURL: String? = null

        fun contentAuthServiceEndPoint(endpointURL: String): Builder {
            contentAuthServiceEndPointURL = endpointURL
            return this
        }

        // Accepts null, so a previously set endpoint can be cleared before build.
        fun licenseRefreshServiceEndPoint(endpointURL: String?): Builder {
            licenseRefreshServiceEndPointURL = endpointURL
            return this
        }

        // Accepts null, so a previously set endpoint can be cleared before build.
        fun syndicationSSOEndPointUrl(endpointURL: String?): Builder {
            syndicationSSOEndPointURL = endpointURL
            return this
        }

        fun build() : ContentAuthorizationService {
            // Arguments are positional; the two nullable URLs share a type, so swapping them would
            // still compile.
            return ContentAuthorizationServiceImpl(
                contentAuthServiceEndPointURL,
                licenseRefreshServiceEndPointURL,
                syndicationSSOEndPointURL,
                platformAuthorizer
            )
        }
    }
}
