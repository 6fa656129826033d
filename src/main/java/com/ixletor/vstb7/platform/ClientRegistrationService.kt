package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.internal.ClientRegistrationServiceImpl
import com.ixletor.vstb7.platform.model.ClientRegistrationToken

/**
 * The ClientRegistrationService performs the platform client registration service
 */
interface ClientRegistrationService {

    /**
     * Registers the [platformClient] with the platform.
     *
     * @param platformClient The platform client which should be registered.
     * @param platformProxyClient The proxy settings for the platformClient. Use a non-null
     *                            value to register the platformClient behind a proxy.
     *
     * @return A [ClientRegistrationToken] if the registration is successful, otherwise returns the error
     * which occurred.
     */
    suspend fun registerClient(
        platformClient: PlatformClient,
        platformProxyClient: PlatformClient?
    ): Result<ClientRegistrationToken, Error>

    /**
     * The default argument runs PlatformAuthorizer.getInstance() each time the builder is created,
     * so a no-argument construction throws IllegalArgumentException when that returns null.
     */
    class Builder @JvmOverloads constructor(
        private val platformAuthorizer: PlatformAuthorizer = requireNotNull(PlatformAuthorizer.getInstance()) {
            "PlatformAuthorizer is required"
        }
    ) {
        private var endpointURL = ""

        fun endpoint(url: String): Builder {
            endpointURL = url
            return this
        }

        fun build() : ClientRegistrationService {
            // Fails with IllegalArgumentException if endpoint was never called or was given an
            // empty string; any non-empty text passes unchecked.
            require(endpointURL.isNotEmpty())
            return ClientRegistrationServiceImpl(endpointURL, platformAuthorizer)
        }
    }
}
