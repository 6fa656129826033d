/*
 * Playback, partner and license-refresh calls all go through withDeviceRegistration. It awaits
 * ensureDeviceRegistration and only then builds and sends the request. A registration failure
 * comes back as that call's failure, and the authorization service is never contacted. The cached
 * registration is the shared state: the mutex lets only one registration run at a time, while
 * invalidateDeviceToken clears the field without taking the lock, so the next call registers
 * again.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.jwt.HMACAlgorithm
import com.ixletor.vstb7.platform.ClientRegistrationService
import com.ixletor.vstb7.platform.ContentAuthorizationService
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.model.ClientRegistrationToken
import com.ixletor.vstb7.platform.model.ContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.LicenseRefreshRequest
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.model.PartnerAuthorizationData
import com.ixletor.vstb7.platform.model.PartnerContentAuthorizationRequest
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registers the device once and keeps its [ClientRegistrationToken] until [invalidateDeviceToken];
 * every authorization sends a device token signed with the registration's secret, valid for the
 * registration's expiry.
 */
internal class ContentAuthorizerImpl(
    private val clientRegistrationService: ClientRegistrationService,
    private val contentAuthorizationService: ContentAuthorizationService,
    private val platformClient: PlatformClient,
    private val platformProxyClient: PlatformClient?,
) : ContentAuthorizer {

    /**
     * Held for the whole registration call, so concurrent first callers wait and then reuse the
     * cached token instead of each registering.
     */
    private val registrationLock = Mutex()

    /**
     * Volatile because invalidateDeviceToken writes it outside the lock.
     */
    @Volatile
    private var deviceRegistration: ClientRegistrationToken? = null

    override suspend fun ensureDeviceRegistration(): Result<ClientRegistrationToken, Error> =
        registrationLock.withLock {
            // return@withLock leaves only the lambda and hands the cached token back as the lock's
            // result without calling the service.
            deviceRegistration?.let { return@withLock Result.Success(it) }
            logger.trace { "registering device ${platformClient.id}" }
            // The service result is returned unchanged. Only a Success is cached, so a Failure
            // leaves the field null and the next call tries registration again.
            clientRegistrationService.registerClient(platformClient, platformProxyClient).also {
                if (it is Result.Success) deviceRegistration = it.value
            }
        }

    /**
     * The proxy client is added to the request only when one was given to the constructor.
     */
    override suspend fun authorizePlayback(
        platformAsset: PlatformAsset,
        headers: Map<String, String>?
    ): Result<ContentAuthorizationToken, Error> = withDeviceRegistration { registration ->
        val request = ContentAuthorizationRequest.Builder()
            .platformClient(platformClient)
            .apply { platformProxyClient?.let { platformProxyClient(it) } }
            .deviceID(registration.deviceID)
            .platformAsset(platformAsset)
            .supportedCodec()
            .build()
        // A new HMACAlgorithm is made on each call from the UTF-8 bytes of the registration's
        // jwaSecret, so every request is signed with the registration just fetched.
        contentAuthorizationService.authorize(
            request, headers, HMACAlgorithm(registration.jwaSecret.toByteArray()), registration.expireInSeconds
        )
    }

    /**
     * Unlike authorizePlayback, this request carries only the client's type, not the client
     * itself, and never includes the proxy client.
     */
    override suspend fun authorizePartnerPlayback(
        partnerPlatformAsset: PartnerPlatformAsset,
        headers: Map<String, String>?
    ): Result<PartnerAuthorizationData, Error> = withDeviceRegistration { registration ->
        val request = PartnerContentAuthorizationRequest.Builder()
            .deviceType(platformClient.type)
            .deviceID(registration.deviceID)
            .contentID(partnerPlatformAsset.mediaID)
            .consumptionType(partnerPlatformAsset.consumptionType)
            .catalogType(partnerPlatformAsset.catalogType)
            .build()
        contentAuthorizationService.authorizePartner(
            request, headers, HMACAlgorithm(registration.jwaSecret.toByteArray()), registration.expireInSeconds
        )
    }

    /**
     * The asset's fields are copied as they stand; only the device name and device id come from
     * this authorizer.
     */
    override suspend fun licenseRefresh(
        licenseRefreshAsset: LicenseRefreshAsset,
        headers: Map<String, String>?
    ): Result<LicenseRefreshResponse, Error> = withDeviceRegistration { registration ->
        val request = LicenseRefreshRequest(
            deviceName = platformClient.type,
            deviceId = registration.deviceID,
            contentId = licenseRefreshAsset.contentId,
            drm = licenseRefreshAsset.drm,
            delivery = licenseRefreshAsset.delivery,
            licenseUrl = licenseRefreshAsset.licenseUrl,
            licenseRefreshToken = licenseRefreshAsset.licenseRefreshToken,
        )
        contentAuthorizationService.refreshLicense(
            request, headers, HMACAlgorithm(registration.jwaSecret.toByteArray()), registration.expireInSeconds
        )
    }

    /**
     * Clears without the lock, so a call already inside withDeviceRegistration keeps the
     * registration it fetched.
     */
    override fun invalidateDeviceToken() {
        logger.trace { "device token invalidated" }
        deviceRegistration = null
    }

    /**
     * authorize runs only on Success. A Failure is rebuilt as a Failure of the caller's result
     * type, carrying the same error value.
     */
    private suspend fun <T> withDeviceRegistration(
        authorize: suspend (ClientRegistrationToken) -> Result<T, Error>
    ): Result<T, Error> = when (val registration = ensureDeviceRegistration()) {
        is Result.Success -> authorize(registration.value)
        is Result.Failure -> Result.Failure(registration.value)
    }
}
