/*
 * Keeps an OAuth access token for the platform and refreshes it before it expires. Token data is
 * turned into JSON with Moshi adapters and kept in a key-value store. The save time is taken from
 * the elapsed-realtime clock so that isNewAccessTokenRequired can tell how much of the token's
 * lifetime is left. Both ensureAuthorization variants return the stored token while it is fresh;
 * otherwise they call the OAuth service, save the result and start a background refresh loop. A
 * process lifecycle callback can wipe the stored token when the app goes to the background, and
 * dispose cancels the scope.
 */
package com.ixletor.vstb7.platform.internal

import android.os.SystemClock

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.CoroutineScopeContainer
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.internal.OAuthServiceImpl
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.squareup.moshi.JsonAdapter

import java.util.concurrent.TimeUnit

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Implementation of PlatformAuthorizer responsible for handling authorization of the platform.
 */
internal class PlatformAuthorizerImpl(
    private val context: Any?,
    override val platformAuthConfig: PlatformAuthConfig,
    override val userAuthorizationDelegate: UserAuthorizationDelegate,
    override val disposeAuthTokenOnBackground: Boolean = false,
    override val oAuthService: OAuthService = OAuthServiceImpl(platformAuthConfig.tokenEndPoint),
    private val foundationFactory: FoundationFactory = FoundationFactory.defaultPlatformFactory(),
    private val authDataJsonAdapter: JsonAdapter<AuthorizationData> = authDataAdapter,
    private val userAuthDataJsonAdapter: JsonAdapter<UserAuthorizationData> = userAuthDataAdapter
) : PlatformAuthorizer, CoroutineScopeContainer {

    companion object {

        /**
         * Read in init and dispose, so it must be set before construction; when true, the device
         * capability fetch and the lifecycle callback registration are both skipped.
         */
        var isRunningUnitTests = false
        private const val PLATFORM_SERVICE_STORE_NAME = "com.ixletor.vstb7platform_auth"
        private const val PLATFORM_SERVICE_STORE_ACCESS_TOKEN = "com.ixletor.vstb7platform_auth_token"
    }

    /**
     * SupervisorJob keeps a failure in one child, such as the capability fetch, from cancelling
     * the refresh loop. Once dispose cancels this scope, any later launch on it is cancelled at
     * once.
     */
    override val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Counts consecutive failed refresh attempts. It is reset when a schedule starts and on each
     * successful refresh, and the refresh loop stops when it reaches 3.
     */
    internal var retryAttempt: Int = 0

    private var accessTokenRefreshJob: Job? = null
    private var platformAuthKeyValueStore = foundationFactory.keyValueStoreFor(PLATFORM_SERVICE_STORE_NAME, context)
    /**
     * Held only in memory, while the store keeps its data. After a restart the value is -1 again,
     * so a token left in the store is not reused until a new one has been saved.
     */
    private var accessTokenLasUpdateRealTime: Long = -1L

    private var appLifecycleEventCallback: AppLifecycleEventCallback

    init {
        if (!isRunningUnitTests) {
            coroutineScope.launch { PlatformClient.getDeviceCapabilities() }
        }

        // Looks up the singleton through getInstance and acts only if it is a
        // PlatformAuthorizerImpl. The flag is read from this instance, but disposeAuthToken runs
        // on the singleton.
        appLifecycleEventCallback = object : AppLifecycleEventCallback {
            override fun onAppBackground() {
                _PlatormCoreInternals.logger.warn { "PlatformCoreAppLifeCycleInterface: onAppBackground" }
                PlatformAuthorizer.getInstance()?.run {
                    if (this is PlatformAuthorizerImpl) {
                        if (this@PlatformAuthorizerImpl.disposeAuthTokenOnBackground) {
                            disposeAuthToken()
                            _PlatormCoreInternals.logger.warn { "disposing auth token on background" }
                        } else {
                            _PlatormCoreInternals.logger.warn { "app is in background but not disposing auth token" }
                        }
                    }
                }
            }
        }

        if (!isRunningUnitTests) {
            AppProcessLifecycleObserver.registerAppLifecycleEventCallback(appLifecycleEventCallback)
        }
    }

    /**
     * Increments first, then doubles: failures 1, 2 and 3 give 200, 400 and 800 ms. The loop exits
     * after the third, so only the 200 and 400 ms waits actually happen.
     */
    private fun calculateNextFailureDelay(): Long {
        retryAttempt++
        val delay = 100L * 2.0.pow(retryAttempt).toLong()
        return delay
    }

    /**
     * Subtracts a percentOf margin from the lifetime, each part converted to ms separately. For
     * example, a 3600 s token with a 180 s margin gives 3420000 ms.
     */
    private fun calculateNextSuccessDelay(expiresInSeconds: Int): Long {
        val refreshAt = TimeUnit.SECONDS.toMillis(expiresInSeconds.toLong()) -
            TimeUnit.SECONDS.toMillis( 5f.percentOf(expiresInSeconds).toLong())

        return refreshAt
    }

    /**
     * An empty stored string means no token. A null parse result makes requireNotNull throw
     * IllegalArgumentException, and malformed JSON makes the Moshi adapter throw.
     */
    private fun getAuthorizationData(): AuthorizationData {
        val authTokenEnvKey = platformAuthKeyValueStore.getString(PLATFORM_SERVICE_STORE_ACCESS_TOKEN, "")
        if (authTokenEnvKey.isEmpty()) {
            return AuthorizationData.EMPTY
        }
        return requireNotNull(authDataJsonAdapter.fromJson(authTokenEnvKey))
    }

    /**
     * Returns true unless a token was saved in this process and is not EMPTY. The stored token is
     * then reused only while its remaining seconds exceed the margin: with 3600 s lifetime, 3000 s
     * elapsed and a 180 s margin, 600 > 180, so it is reused.
     */
    private fun isNewAccessTokenRequired(): Boolean {
        var result = true

        if (accessTokenLasUpdateRealTime != -1L && getAuthorizationData() != AuthorizationData.EMPTY) {
            _PlatormCoreInternals.logger.trace { "accessTokenLasUpdateRealTime = $accessTokenLasUpdateRealTime " }

            val offsetFromLastAccessTokenSaveInSeconds =
                TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime() - accessTokenLasUpdateRealTime).toInt()
            // Each getAuthorizationData call here reads and parses the store again.
            val expiredRangeDeltaInSeconds = 5f.percentOf(getAuthorizationData().tokenExpiresInSeconds).toInt()
            val currentRemainingTimeInSeconds = getAuthorizationData().tokenExpiresInSeconds - offsetFromLastAccessTokenSaveInSeconds

            _PlatormCoreInternals.logger.trace { "expiryGuardDelta: $expiredRangeDeltaInSeconds, remainingTimeSeconds: $currentRemainingTimeInSeconds" }

            if (currentRemainingTimeInSeconds > expiredRangeDeltaInSeconds) {
                result = false
            }

            _PlatormCoreInternals.logger.trace { "isNewAccessTokenRequired? $result" }
        }

        return result
    }

    /**
     * Sets the timestamp even when the value saved is EMPTY. isNewAccessTokenRequired still
     * returns true in that case because of its EMPTY check.
     */
    private fun saveAuthorizationData(authorizationData: AuthorizationData) {
        accessTokenLasUpdateRealTime = SystemClock.elapsedRealtime()
        _PlatormCoreInternals.logger.trace { "accessTokenSaveRealTime = $accessTokenLasUpdateRealTime" }

        val authTokenEnvKey = authDataJsonAdapter.toJson(authorizationData)

        platformAuthKeyValueStore.putString(PLATFORM_SERVICE_STORE_ACCESS_TOKEN, authTokenEnvKey)
    }

    /**
     * The synchronized block makes cancelling the old job and storing the new one a single step,
     * so each instance runs at most one refresh loop.
     */
    private fun scheduleAuthTokenRefresh(refreshIntervalMillis: Long) {
        synchronized(this) {
            var currentDelay = refreshIntervalMillis

            // Cancel any existing refresh job
            accessTokenRefreshJob?.cancel()

            // Reset retry attempt counter for new refresh schedule
            retryAttempt = 0

            // Launch new refresh job
            accessTokenRefreshJob = coroutineScope.launch {
                _PlatormCoreInternals.logger.trace { "Starting token refresh scheduler" }

                while (isActive) {
                    try {
                        _PlatormCoreInternals.logger.trace { "Next refresh attempt in currentDelay:$currentDelay " }
                        // The loop waits before its first request, so the first refresh comes
                        // refreshIntervalMillis after scheduling.
                        delay(currentDelay)

                        _PlatormCoreInternals.logger.trace { "Attempting token refresh (attempt $retryAttempt)" }
                        // This is the suspending authorize, which returns a Result rather than
                        // taking a callback.
                        val result = oAuthService.authorize(
                            platformAuthConfig.id,
                            platformAuthConfig.secret,
                        )

                        when (result) {
                            is Result.Success -> {
                                _PlatormCoreInternals.logger.trace { "Token refresh successful" }
                                saveAuthorizationData(result.value)

                                // Reset retry counter on success and calculate next refresh time
                                retryAttempt = 0
                                // The next wait comes from the newly issued token's lifetime, not
                                // from the first interval.
                                currentDelay = calculateNextSuccessDelay(result.value.tokenExpiresInSeconds)
                            }
                            is Result.Failure -> {
                                _PlatormCoreInternals.logger.info { "Token refresh failed: ${result.value}" }

                                // Increment retry counter and calculate next retry delay
                                currentDelay = calculateNextFailureDelay()

                            }
                        }
                    } catch (e: Exception) {
                        _PlatormCoreInternals.logger.error{ "Token refresh error: ${e.message}" }
                        currentDelay = calculateNextFailureDelay()
                    }

                    // After three consecutive failures the loop ends. Nothing refreshes the token
                    // until a later ensureAuthorization finds it stale and schedules again.
                    if (retryAttempt >= 3) {
                        _PlatormCoreInternals.logger.error { "Max retry attempts reached: $retryAttempt" }
                        break
                    }
                }
            }
        }
    }

    /**
     * Cancelling the scope stops the refresh loop. The singleton reference is cleared and the
     * lifecycle callback unregistered only when this object is the current internalInstance.
     */
    override fun dispose() {
        coroutineScope.cancel("PlatformCore Disposed")
        if (this == PlatformAuthorizer.internalInstance) {
            PlatformAuthorizer.internalInstance = null
            if (!isRunningUnitTests) {
                AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(appLifecycleEventCallback)
            }
        }
        _PlatormCoreInternals.logger.trace { "PlatformCore is disposed" }
    }

    /**
     * Storing EMPTY makes the next ensureAuthorization fetch a fresh token. The refresh loop is
     * not cancelled here, so it can still store a new token later.
     */
    fun disposeAuthToken() {
        saveAuthorizationData(AuthorizationData.EMPTY)
        _PlatormCoreInternals.logger.trace { "AuthorizationData = ${getAuthorizationData()}" }
    }

    /**
     * Returns the Call from authorize when a request is started and null when the cached token is
     * served. In the cached case the callback completes on the calling thread before the method
     * returns.
     */
    override fun ensureAuthorization(
        callback: com.ixletor.vstb7.async.Callback<AuthorizationData, com.ixletor.vstb7.error.Error>
    ): Call<*, *>? {
        if (isNewAccessTokenRequired()) {
            return oAuthService.authorize(
                platformAuthConfig.id,
                platformAuthConfig.secret
            ) { accessToken, error ->
                accessToken?.run {
                    saveAuthorizationData(this)
                    // Saving comes before scheduling, so the refresh loop and later callers see
                    // the new token.
                    scheduleAuthTokenRefresh(
                        TimeUnit.SECONDS.toMillis(tokenExpiresInSeconds.toLong()) -
                            TimeUnit.SECONDS.toMillis(5f.percentOf(tokenExpiresInSeconds).toLong())
                    )
                    callback.complete(accessToken, null)
                } ?: error?.run {
                    callback.complete(null, error)
                }
            }
        } else {
            callback.complete(getAuthorizationData(), null)
        }
        return null
    }

    /**
     * Suspending form of the same decision. A Failure from the service is wrapped again unchanged,
     * and nothing is saved or scheduled in that case.
     */
    override suspend fun ensureAuthorization(
    ): Result<AuthorizationData, out com.ixletor.vstb7.error.Error> {
        _PlatormCoreInternals.logger.trace { "ensureAuthorization called" }

        return if (isNewAccessTokenRequired()) {
            val result = oAuthService.authorize(
                platformAuthConfig.id,
                platformAuthConfig.secret
            )

            when (result) {
                is Result.Success -> {
                    saveAuthorizationData(result.value)

                    scheduleAuthTokenRefresh(
                        TimeUnit.SECONDS.toMillis(result.value.tokenExpiresInSeconds.toLong()) -
                            TimeUnit.SECONDS.toMillis(
                                5f.percentOf(
                                    result.value.tokenExpiresInSeconds
                                ).toLong()
                            )
                    )
                    Result.Success(result.value)
                }

                is Result.Failure -> {
                    Result.Failure(result.value)
                }
            }
        } else {
            _PlatormCoreInternals.logger.trace { "from_cache" }
            Result.Success(getAuthorizationData())
        }
    }

}
