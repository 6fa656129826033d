package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ContentAuthorizerImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset

interface ContentAuthorizer {
    /**
     * Protocol defining the ContentAuthorizer which performs all operations related to the content
     * authorization.
     */

    /**
     * Asynchronously ensures that the device is registered.
     *
     * @return A [ClientRegistrationToken] if the registration with the platform is successful,
     * otherwise returns the error which occurred.
     */
    suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error>

    /**
     * Asynchronously authorizes the content playback with the platform.
     *
     * @param platformAsset The asset which needs to be authorized.
     *
     * @return A [ContentAuthorizationToken] if the authorization with the platform is
     * successful, otherwise returns the error which occurred.
     */
    suspend fun authorizePlayback(platformAsset: PlatformAsset, headers: Map<String, String>?) : Result<ContentAuthorizationToken, Error>

    /**
     * Asynchronously authorizes partner SSO playback request with the platform.
     *
     * @param partnerPlatformAsset The asset which needs to be authorized.
     *
     * @return A [PartnerAuthorizationData] if the authorization with the platform is
     * successful, otherwise it returns the error which occurred.
     */
    suspend fun authorizePartnerPlayback(partnerPlatformAsset: PartnerPlatformAsset, headers: Map<String, String>?) : Result<PartnerAuthorizationData, Error>

    /**
     * Asynchronously authorizes a License Refresh request with the platform.
     *
     * @param licenseRefreshAsset The License Refresh asset which needs to be authorized.
     *
     * @return A [LicenseRefreshResponse] if the authorization with the platform is
     * successful, otherwise returns the error which occurred.
     */
    suspend fun licenseRefresh(licenseRefreshAsset: LicenseRefreshAsset, headers: Map<String, String>?) : Result<LicenseRefreshResponse, Error>

    /**
     * Invalidates the device token.
     */
    fun invalidateDeviceToken()

    class Builder(
        private val context: Any?,
        private val clientRegistrationEndPoint: String,
        private val contentAuthorizationEndPoint: String,
        private val licenseRefreshEndPoint: String? = null,
        private val syndicationSSOEndPoint: String? = null,
    ) {
        // Used for registration whenever platformClient is not called before build.
        private var platformClient: PlatformClient = PlatformClient.Default
        // Stays null unless platformProxyClient is called; the setter takes a non-null value, so
        // once set it cannot be cleared on this builder.
        private var platformProxyClient: PlatformClient? = null

        fun platformClient(platformClient: PlatformClient): Builder {
            this.platformClient = platformClient
            return this
        }

        fun platformProxyClient(platformProxyClient: PlatformClient): Builder {
            this.platformProxyClient = platformProxyClient
            return this
        }

        // Each call creates new service instances. Both service builders use their default
        // constructors, so a null PlatformAuthorizer.getInstance() makes this throw.
        fun build(): ContentAuthorizer {
            // An empty clientRegistrationEndPoint makes this build throw IllegalArgumentException
            // before any content authorization service is created.
            val clientRegistrationService = ClientRegistrationService.Builder()
                .endpoint(clientRegistrationEndPoint)
                .build()
            // The content authorization endpoint is not checked here, and the two optional
            // endpoints pass through even when null.
            val contentAuthorizationService = ContentAuthorizationService.Builder()
                .contentAuthServiceEndPoint(contentAuthorizationEndPoint)
                .licenseRefreshServiceEndPoint(licenseRefreshEndPoint)
                .syndicationSSOEndPointUrl(syndicationSSOEndPoint)
                .build()
            // The client and proxy client values are read at this point, so setter calls made
            // after build do not affect the returned authorizer.
            return ContentAuthorizerImpl(
                clientRegistrationService,
                contentAuthorizationService,
                platformClient,
                platformProxyClient,
            )
        }
    }
}
