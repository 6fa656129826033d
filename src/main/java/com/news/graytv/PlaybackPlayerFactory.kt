package com.news.graytv

import com.google.android.gms.ads.identifier.AdvertisingIdClient as AdvertisingIdFetcher
import android.app.Activity
import android.app.Application
import android.os.Build
import android.view.View
import androidx.annotation.RequiresApi
import androidx.media3.common.util.UnstableApi
import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.LogInstrumentation
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.HeartbeatFactory
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.ima.IMADaiAdsPlayerBuilder
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType as PlayerMediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@UnstableApi
@Instrumented
class PlaybackPlayerFactory(
    private val application: Application,
    private val serverConfig: QuickPlayServerConfig,
    private val analytics: AnalyticsManaging
) {

    // ============================================================
    // PUBLIC API
    // ============================================================

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    suspend fun createPlayerForContent(
        token: ContentAuthorizationToken,
        contentId: String,
        consumptionTypeStr: String,
        activity: Activity,
        fetchAuthorizer: PlatformAuthorizer,
        overlays: List<View> = emptyList()
    ): ComposablePlayer? {
        LogInstrumentation.d(TAG, "Creating player for content: $contentId")

        // Ads are assumed when either assetKey or contentSourceId is present, and the chosen
        // request type later requires one specific id.
        val composablePlayer: ComposablePlayer? = if (!hasSsaiAds(token)) {
            LogInstrumentation.d(TAG, "No ads, creating simple player")
            createSimplePlayer(token)?.let { composablePlayerWith(it) }
        } else {
            LogInstrumentation.d(TAG, "SSAI ads enabled, creating IMA ads player")
            createImaAdsPlayer(token, consumptionTypeStr, overlays, activity)
        }

        // Heartbeat and analytics start only when a player was built, so a null return leaves no
        // tracking running.
        composablePlayer?.let {
            initHeartbeat(it, token, contentId, fetchAuthorizer)
            analytics.startTracking(token, it)
            LogInstrumentation.d(TAG, "Analytics playback session started")
        }

        return composablePlayer
    }

    /**
     * This stops analytics only; it does not release the player returned by
     * createPlayerForContent.
     */
    fun release() {
        LogInstrumentation.d(TAG, "Cleaning up player factory")
        analytics.stopTracking()
    }

    // ============================================================
    // PRIVATE: PLAYBACK / PLAYER CREATION
    // ============================================================

    private fun hasSsaiAds(token: ContentAuthorizationToken): Boolean {
        return !token.assetKey.isNullOrEmpty() || !token.contentSourceId.isNullOrEmpty()
    }

    @RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private suspend fun createImaAdsPlayer(
        token: ContentAuthorizationToken,
        consumptionTypeStr: String,
        overlays: List<View>,
        activity: Activity
    ): ComposablePlayer? {
        return try {
            // Playback bitrate is bounded to 100 kbps to 30 Mbps.
            val playbackProperties = PlaybackProperties.Builder()
                .preferredMaxBitrate(30_000_000)
                .preferredMinBitrate(100_000)
                .build()

            val playerBuilder = IMADaiAdsPlayerBuilder().apply {
                mediaURL(token.contentURL)
                drmLicenseURL(token.licenseURL)
                playbackProperties(playbackProperties)
                adPlaybackPolicy(createAdPlaybackPolicy())
                mediaType(token.mediaType.toPlayerMediaType())

                // Every DRM type other than WIDEVINE plays with no DRM scheme.
                val scheme = if (token.drmType == DrmType.WIDEVINE) DRMScheme.WIDEVINE else DRMScheme.NONE
                drmScheme(scheme)
            }

            // IMA needs the window's decor view to host its ad UI, so without one no player is
            // built.
            val rootView = activity.window?.decorView ?: run {
                LogInstrumentation.e(TAG, "Root view is null, cannot create IMA ads player")
                return null
            }

            val ssaiRequest = buildSsaiRequest(consumptionTypeStr, token, overlays) ?: return null

            val player = playerBuilder.build(application, ssaiRequest, rootView)
            // A failed Result gives null. A result value that is not an IMAPlayer throws
            // ClassCastException, which the catch below also turns into null.
            if(player is Result.Success)
                player.value?.let { composablePlayerWith(it as IMAPlayer) }
            else
                null

        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Failed to create IMA ads player: ${e.message}")
            null
        }
    }

    private fun createSimplePlayer(token: ContentAuthorizationToken): Player? {
        return try {
            val builder = PlayerBuilder()
                .mediaURL(token.contentURL)
                .drmLicenseURL(token.licenseURL)
                .mediaType(token.mediaType.toPlayerMediaType())

            val scheme = if (token.drmType == DrmType.WIDEVINE) DRMScheme.WIDEVINE else DRMScheme.NONE
            builder.drmScheme(scheme).build(application)
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, "Failed to create simple player: ${e.message}")
            null
        }
    }

    // ============================================================
    // AD REQUEST + MACROS
    // ============================================================

    /**
     * Build the appropriate SSAI request type (Live or VOD) based on consumption type
     */
    private suspend fun buildSsaiRequest(
        consumptionTypeStr: String,
        token: ContentAuthorizationToken,
        overlays: List<View>
    ): SSAIAdsRequest? {
        val mediaType = token.mediaType.toPlayerMediaType();
        // A missing or non-map "adParams" entry leaves adParams null, and the request then carries
        // no tag parameters.
        var adParams = token.custom?.get("adParams") as? Map<*, *>
        // Keys and values are stringified, so a null value becomes the text "null".
        adParams = adParams?.entries?.associate { it.key.toString() to it.value.toString() }
        adParams= resolveAdTagMacros(adParams)
        val adUIScopes =  overlays.map { AdOverlayUIScope(view = it, uiScope =2) }
        // A LIVE request needs assetKey and a VOD request needs contentSourceId. For example, VOD
        // content that carries only an assetKey returns null and gets no player.
        return when (consumptionTypeStr.toConsumptionType()) {
            ConsumptionType.LIVE -> {
                val assetKey = token.assetKey ?: return null
                return LiveSSAIAdsRequest(
                    adTagParameters = adParams,
                    adOverlayUIScopes = adUIScopes,
                    format = mediaType,
                    assetKey = assetKey
                )

            }
            ConsumptionType.VOD -> {
                val contentSourceId = token.contentSourceId ?: return null
                val videoId: String = token.contentID
                return VodSSAIAdsRequest(
                    adTagParameters = adParams,
                    adOverlayUIScopes = adUIScopes,
                    format = mediaType,
                    contentSourceId = contentSourceId,
                    videoId = videoId
                )
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so "vod" is treated as LIVE.
     */
    private fun String.toConsumptionType(): ConsumptionType {
        return when (this) {
            "VOD" -> ConsumptionType.VOD
            else -> ConsumptionType.LIVE // Default to LIVE for "LIVE" or any other value
        }
    }

    /**
     * Resolve macros based on the expected format
     */
    private suspend fun resolveAdTagMacros(
        adParams: Map<String, String>?
    ): Map<String, String>? {
        // The advertising id is fetched even when adParams is null.
        val videometaId = getAdvertisingId()
        // Iteration runs over the original map while writing into the copy. Keys that are neither
        // cust_params nor tilde-wrapped are kept unchanged.
        return adParams?.toMutableMap()?.also { map ->
            adParams.forEach { (key, value) ->
                when {
                    // cust_params is checked first, so it is handled as embedded macros even when
                    // its whole value is tilde-wrapped.
                    key == "cust_params" -> {
                        map[key] = resolveCustParams(value)
                    }
                    // A value counts as a macro only when wrapped on both ends, e.g. "~msid~"
                    // becomes the package name. Unknown macros, and a lone "~", become "".
                    value.startsWith("~") && value.endsWith("~") -> {

                        val macroKey = value.removePrefix("~").removeSuffix("~")
                        val replacement = when(macroKey){
                            "is_lat", "rdp", "npa", "ltd" -> if (getLimitAdTrackingFlag() == "0") "0" else "1"
                            "idtype" -> "idfa"
                            "rdid" -> videometaId
                            "msid" -> application.packageName
                            "an" -> QuickPlayConfigManager.getAppName()
                            else  -> ""
                        }
                        map[key] = replacement
                        LogInstrumentation.d("AdTag Overwrite", "$macroKey: ${map[key]}")
                    }
                }
            }
        }
    }

    fun getLimitAdTrackingFlag(): String {

        // Returns "1" when RDP is enabled, which also sets the is_lat/rdp/npa/ltd macros to "1".
        return if (QuickPlayConfigManager.isUseRdp()) "1" else "0"
    }

    fun resolveCustParams(value: String): String {
        // Each placeholder is replaced wherever it occurs. For example,
        // "b=~appBundle~&p=~usPrivacy~" becomes "b=<package>&p=1YNN" when the flag is "0".
        var resolved = value
            .replace("~appBundle~", application.packageName)
            .replace("~appName~", QuickPlayConfigManager.getAppName())
            .replace("~appStoreUrl~", QuickPlayConfigManager.getAppStoreUrl())

        val limitAdTracking = getLimitAdTrackingFlag()
        // The two privacy strings differ only in the third character, which follows the RDP
        // setting.
        val pmParam = if (limitAdTracking == "0") "1YNN" else "1YYN"
        resolved = resolved.replace("~usPrivacy~", pmParam)

        LogInstrumentation.d("AdTagOverwrite", "cust_params: $resolved")
        return resolved
    }

    /**
     * The lookup runs on Dispatchers.IO so the calling dispatcher is not blocked.
     */
    suspend fun getAdvertisingId(): String = withContext(Dispatchers.IO) {
        try {
            val adInfo = AdvertisingIdFetcher.getAdvertisingIdInfo(application)
            // Limited ad tracking reports a zeroed id
            if (adInfo.isLimitAdTrackingEnabled()) "00000000-0000-0000-0000-000000000000" else adInfo.getId()
        } catch (e: Exception) {
            LogInstrumentation.e(TAG, e.message.toString())
            // No advertising id service (no Play services): the macro gets an empty id.
            ""
        }.toString()
    }

    // ============================================================
    // CONSTANTS / INFRA
    // ============================================================

    private fun createAdPlaybackPolicy(): AdPlaybackPolicy {
        return DefaultAdCuePointPlaybackPolicy().apply {
            setAdPlaybackRules(100, 200, 302, 403, 501)
        }
    }

    /**
     * Any media type other than HLS or DASH is played as HLS.
     */
    private fun MediaType.toPlayerMediaType(): PlayerMediaType = when (this) {
        MediaType.HLS -> PlayerMediaType.HLS
        MediaType.DASH -> PlayerMediaType.DASH
        else -> PlayerMediaType.HLS
    }

    private fun initHeartbeat(
        player: ComposablePlayer,
        token: ContentAuthorizationToken,
        contentId: String,
        fetchAuthorizer: PlatformAuthorizer
    ) {
        // The configuration is built before the flag check, so it is discarded when the heartbeat
        // is skipped.
        val heartbeatConfig = HeartbeatConfiguration(
            heartbeatEndPointURL = serverConfig.heartBeatEndPoint,
            heartbeatSyncIntervalMs = 60000
        )


        // A null flag counts as false. When the flag is true but heartbeatToken is null, no
        // manager is created and nothing is logged.
        if (token.heartbeatFlag != true) {
            LogInstrumentation.d(TAG, "Heartbeat flag is not true, skipping heartbeat initialization")
            return
        }else {
            token.heartbeatToken?.let { heartbeatToken ->
                HeartbeatFactory.createHeartbeatManager(
                    contentId = contentId,
                    deviceId = serverConfig.deviceId,
                    heartbeatToken = heartbeatToken,
                    heartbeatConfiguration = heartbeatConfig,
                    platformAuthorizer = fetchAuthorizer,
                    player = player
                )
            }
        }
    }

    private companion object {
        const val TAG = "PlaybackPlayerFactory"
    }
}
