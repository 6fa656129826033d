/*
 * Builds two authorizers from the server configuration and uses the content authorizer to
 * authorize single assets, reporting each outcome to a listener. Both authorizers are created
 * eagerly while the object is constructed, in declaration order, so configuration problems surface
 * at construction time rather than on the first request. authorizeContent turns its string
 * arguments into a PlatformAsset and runs it through the content authorization pipeline. It maps
 * success, failure and thrown exceptions to listener callbacks on the main thread.
 */
package com.news.graytv

import android.app.Application
import android.content.pm.PackageManager
import android.util.Log

import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.DefaultDeviceInfoPlatformClient
import com.ixletor.vstb7.platform.PlatformAuthConfig
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.UserAuthorizationDelegate
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.Delivery
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.platform.model.PlaybackMode
import com.ixletor.vstb7.platform.model.Quality
import com.ixletor.vstb7.platform.playback.contentAuthorizationPipeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Instrumented
class QuickplayAuthorizationManager(
    private val context: Application,
    private val serverConfig: QuickPlayServerConfig
) {

    /**
     * Read when each result arrives, not when the request starts; if it is null at that moment,
     * the outcome is dropped after being logged.
     */
    var listener: QuickplayAuthorizationManagerListener? = null

    init {
        Log.d("QuickplayAuthManager", "Initializing QuickplayAuthorizationManager")
    }

    /**
     * Platform authorizer for Quickplay
     */
    val platformAuthorizer: PlatformAuthorizer = createPlatformAuthorizer()

    /**
     * Content authorizer for Quickplay
     */
    val contentAuthorizer: ContentAuthorizer = createContentAuthorizer()

    /**
     * Init blocks and property initializers run top to bottom, so this log appears only after both
     * authorizers were built without throwing.
     */
    init {
        Log.d("QuickplayAuthManager", "QuickplayAuthorizationManager initialized")
    }

    /**
     * Matching is exact and case-sensitive: only "VOD" yields VOD consumption, and any other value
     * is treated as live. Only the exact value "LIVE" also sets a live playback mode, so "live"
     * gives live consumption with a null mode. Only "DASH" selects DASH; every other mediaType
     * becomes HLS.
     */
    fun authorizeContent(
        contentId: String,
        consumptionType: String, // "VOD" or "LIVE"
        catalogType: String,
        mediaType: String
    ) {

        Log.d("QuickplayAuthManager", "Authorizing content: $contentId ($consumptionType, $catalogType)")

        // Each call creates its own scope that nothing cancels, so overlapping calls run
        // independently and all report to the same listener.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // A blank ID is rejected with code -1 before any network work.
                if (contentId.isBlank()) {
                    listener?.onError("Invalid content ID", -1)
                    return@launch
                }

                val asset = PlatformAsset(
                    mediaID = contentId,
                    mediaType = if (mediaType == "DASH") MediaType.DASH else MediaType.HLS,
                    consumptionType = consumptionType.toConsumptionType(),
                    catalogType = catalogType,
                    drmType = DrmType.NONE,
                    delivery = Delivery.STREAMING,
                    quality = Quality.HIGH,
                    playbackMode = if(consumptionType == "LIVE") PlaybackMode.LIVE else null
                )

                val authorizationPipeline = contentAuthorizationPipeline(
                    contentAuthorizer,
                    null
                )

                when (val result = authorizationPipeline.await(input = asset)) {
                    is Result.Success -> {
                        Log.d("QuickplayAuthManager", "Authorization succeeded")
                        listener?.onAuthorized(result.value, consumptionType)
                    }

                    is Result.Failure -> {
                        Log.e("QuickplayAuthManager",
                            "Authorization failed: ${result.value.errorMessage}"
                        )

                        // The listener prefers the internal error's message, while the log above
                        // uses the top-level message, so the two can differ. The error code passes
                        // through unchanged.
                        val errorMessage = result.value.internalError?.errorMessage
                            ?: "Authorization failed"

                        listener?.onError(
                            errorMessage,
                            result.value.errorCode
                        )
                    }
                }

            } catch (e: Exception) {
                Log.e("QuickplayAuthManager", "Authorization exception: ${e.message}")
                // Thrown exceptions share the -1 code used for a blank ID.
                listener?.onError("Unexpected error: ${e.message}", -1)
            }
        }
    }

    /**
     * Create platform client with device-specific information
     */
    private fun createPlatformClient(): PlatformClient {
        val isTV = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // The token string is split on ", ". Element 1, when present, becomes the device id. For
        // example, "abc, u42" gives "u42", while "abc" falls back to deviceId.
        val user = serverConfig.qpatToken.split(", ")
        val uid: String? = user.getOrNull(1)
        val deviceInfo = uid ?: serverConfig.deviceId
        // Devices that report the leanback feature are registered as TV devices.
        val deviceType = if (isTV) "androidtv" else "androidmobile"
        return DefaultDeviceInfoPlatformClient(
            id = deviceInfo,
            type = deviceType
        )
    }

    private fun String.toConsumptionType(): ConsumptionType {
        return when (this) {
            "VOD" -> ConsumptionType.VOD
            else -> ConsumptionType.LIVE
        }
    }

    /**
     * Builds a new map on every call.
     */
    private fun createHeaders(): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            put("x-property-id", serverConfig.xPropertyId)
        }
    }

    private fun createContentAuthorizer(): ContentAuthorizer {
        // The device client is built once, during construction, so later token changes do not
        // alter the registered device id.
        val platformClient = createPlatformClient()
        return ContentAuthorizer.Builder(
            context = context,
            clientRegistrationEndPoint = serverConfig.deviceRegistrationEndPoint,
            contentAuthorizationEndPoint = serverConfig.contentAuthEndPoint
        )
            .platformClient(platformClient)
            .build()
    }

    /**
     * Create platform authorizer with headers and delegate
     */
    private fun createPlatformAuthorizer(): PlatformAuthorizer {
        val config = PlatformAuthConfig.Builder()
            .id(serverConfig.clientId)
            .secret(serverConfig.clientSecret)
            .xClientId(serverConfig.xClientId)
            .tokenEndPointURL(serverConfig.platformAuthEndPoint)
            .headers(createHeaders())
            .build()

        val delegate = TokenFetchDelegate()

        return PlatformAuthorizer.Builder()
            .withConfig(config)
            .userAuthorizationDelegate(delegate)
            .build(context)
    }

    /**
     * User authorization delegate for fetching tokens
     */
    private class TokenFetchDelegate : UserAuthorizationDelegate {
        /**
         * The token is read from QuickPlayConfigManager each time a token is requested, not taken
         * from serverConfig. Element 0 of the same ", " split is used, so "abc, u42" yields "abc".
         * The callback completes synchronously with no error.
         */
        override fun fetchUserAuthorizationToken(
            callback: Callback<UserAuthorizationData, Error>
        ) {
            val user = QuickPlayConfigManager.getQpatToken().split(", ")
            val token : String? = user.getOrNull(0)
            callback.complete(
                UserAuthorizationData(token.orEmpty()),
                null
            )
        }
    }

    companion object
}
