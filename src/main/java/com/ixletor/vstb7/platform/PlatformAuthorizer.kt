package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal.logger
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * An interface for providing device authorization, using platform-specific authentication.
 */
interface PlatformAuthorizer {
    /**
     * Ensures that the client is authorized.
     *
     * @param callback A callback that will be invoked with the authorization result.
     * @return The call which executes to give [AuthorizationData].
     */
    fun ensureAuthorization(callback: Callback<AuthorizationData, Error> = Callback { _, _ -> }): Call<*, *>?

    /**
     * Suspends call to perform Authorization.
     *
     * @return [Result] [AuthorizationData] on success or [Error] on failure.
     */
    suspend fun ensureAuthorization(): Result<AuthorizationData, Error>

    /**
     * Exposes internal underlying [OAuthService] which can be used to create custom calls to perform device authorization functionalities.
     */
    val oAuthService: OAuthService

    /**
     * Returns a flag indicating whether the instance of platform authorization data is disposed on background or not.
     */
    val disposeAuthTokenOnBackground: Boolean

    /**
     * Exposes platform authorization configuration.
     */
    val platformAuthConfig: PlatformAuthConfig

    /**
     * Exposes UserAuthorization Delegate.
     */
    val userAuthorizationDelegate: UserAuthorizationDelegate

    /**
     * Disposes the [PlatformAuthorizer] instance.
     */
    fun dispose()

    /**
     * A builder class for creating instances of [PlatformAuthorizer].
     */
    class Builder {
        private var platformAuthConfig: PlatformAuthConfig? = null
        private var userAuthDelegate: UserAuthorizationDelegate? = null
        // Stays false when the setter is never called.
        private var disposeAuthTokenOnBackground: Boolean = false

        /**
         * Sets the given [PlatformAuthConfig] to be used for device authorization.
         */
        fun withConfig(platformAuthConfig: PlatformAuthConfig) =
            apply { this.platformAuthConfig = platformAuthConfig }

        /**
         * Sets the given [UserAuthorizationDelegate] to be used for device authorization.
         */
        fun userAuthorizationDelegate(userAuthDelegate: UserAuthorizationDelegate) =
            apply { this.userAuthDelegate = userAuthDelegate }

        /**
         * Sets whether the authorization token is disposed when the app goes to background.
         */
        fun disposeAuthTokenOnBackground(disposeAuthTokenOnBackground: Boolean) =
            apply { this.disposeAuthTokenOnBackground = disposeAuthTokenOnBackground }

        /**
         * Builds an instance of [PlatformAuthorizer] with the provided configuration and delegate.
         * An existing instance built with the same config is returned as is; any other existing instance is disposed.
         *
         * @param context The application's context.
         * @return The [PlatformAuthorizer] instance.
         * @throws IllegalArgumentException if the [PlatformAuthConfig] or [UserAuthorizationDelegate] is not set.
         */
        fun build(context: Any?): PlatformAuthorizer {
            // Only one instance is tracked, in internalInstance. PlatformAuthConfig does not
            // override equals, so the comparison below is by reference. Only the very same config
            // object reuses the instance; a new config with equal fields disposes it.
            internalInstance?.apply {
                // On reuse, the delegate and disposeAuthTokenOnBackground passed to this builder
                // are ignored.
                if(platformAuthConfig == this@Builder.platformAuthConfig) {
                    logger.error { "PlatformAuthorizer already built with same config. Returning existing instance." }
                    return this
                } else {
                    // Disposal runs before the null checks below. If build then throws, the
                    // previous instance stays disposed and internalInstance still refers to it.
                    // With a null config, any existing instance is disposed before the exception.
                    dispose()
                    logger.error { "Failing to dispose the previous instance and hence disposing existing one internally." }
                    logger.trace{"Disposing existing instance and creating new one."}
                }
            }
            val platformConfig = requireNotNull(this.platformAuthConfig) { "PlatformConfig cannot be null" }
            val userAuthDelegate = requireNotNull(this.userAuthDelegate) { "UserAuthorizationDelegate cannot be null" }

            val authorizer = PlatformAuthorizerImpl(
                context = context,
                platformAuthConfig = platformConfig,
                userAuthorizationDelegate = userAuthDelegate,
                disposeAuthTokenOnBackground = disposeAuthTokenOnBackground
            )
            // The instance is stored only after construction succeeds, so getInstance returns the
            // most recently built authorizer.
            internalInstance = authorizer
            return authorizer
        }
    }

    /**
     * Companion for storing internal instance and exposing public methods
     */
    companion object {
        /**
         * Holds the singleton instance of [PlatformAuthorizer].
         * This instance is shared across the app and used internally.
         */
        internal var internalInstance: PlatformAuthorizer? = null

        /**
         * Gets the current instance of [PlatformAuthorizer] if it exists.
         * @return The current [PlatformAuthorizer] instance, or null if none has been created yet.
         */
        fun getInstance() = internalInstance
    }
}
