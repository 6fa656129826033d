/*
 * Sends player, ad and app events to the Conviva SDK, one playback session at a time. A
 * PLAYBACK_REQUEST event builds fresh video and ad analytics objects and decides from the stream
 * type whether the session is reported. It then pushes content metadata and starts a one-second
 * ThresholdObserver on a background HandlerThread, which ends the session on the main thread once
 * its count reaches the live or VOD threshold. Player, auxiliary and ad listeners registered by
 * attachPlayer turn state changes, errors, bitrate and ad lifecycle into SDK calls. All paths
 * share the mutable convivaContentInfo map, which is merged into and re-sent whole whenever any
 * part changes.
 */
package com.ixletor.vstb7.analytics.provider.conviva.internal

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.conviva.sdk.ConvivaAdAnalytics
import com.conviva.sdk.ConvivaAnalytics
import com.conviva.sdk.ConvivaSdkConstants
import com.conviva.sdk.ConvivaVideoAnalytics
import com.ixletor.vstb7.analytics.config.analyticsLogger
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.InterruptEvent
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.provider.conviva.shouldEnableReporting
import com.ixletor.vstb7.analytics.util.adBreakInfoToMap
import com.ixletor.vstb7.analytics.util.extractInternalErrorCode
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.SeekingState
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit

/**
 * Listener callbacks reach videoAnalytics and adAnalytics through safe calls, so anything arriving
 * before the first PLAYBACK_REQUEST builds them is dropped. Playback ends either through the
 * player's STOPPING state or through the threshold observer; reset also tears down the global SDK.
 */
@SuppressLint("StaticFieldLeak", "TooManyFunctions")
@UnstableApi
internal class ConvivaAnalyticsReporter : AnalyticsReporter {
    override var provider = AnalyticsReporter.Provider.CONVIVA

    /**
     * Key strings placed in the maps sent by setContentInfo and reportAdStarted; TITLE is instead
     * matched against incoming metadata keys in updateMetadata.
     */
    object ConvivaKeys {
        const val USER_TYPE = "user_type"
        const val PLATFORM_TYPE = "platform_type"
        const val CONVIVA_CONTENT_ID_KEY = "c3.cm.id"
        const val CONVIVA_AFFILIATE_KEY = "c3.cm.affiliate"
        const val CONVIVA_CHANNEL_KEY = "c3.cm.channel"
        const val CONVIVA_GENRE_KEY = "c3.cm.genre"
        const val CONVIVA_UTM_URL = "c3.cm.utmTrackingUrl"
        const val CONVIVA_CONTENT_TYPE_KEY = "c3.cm.contentType"
        const val CONVIVA_APP_VERSION_KEY = "c3.app.version"
        const val ASSET_PROVIDER_KEY = "c3.cm.name"
        const val CONVIVA_EPISODE_NUMBER_KEY = "c3.cm.episodeNumber"
        const val CONVIVA_EPISODE_TITLE_KEY = "c3.cm.showTitle"
        const val CONVIVA_CONTENT_CATEGORY_TYPE_KEY = "c3.cm.categoryType"
        const val CONVIVA_SEASON_NUMBER_KEY = "c3.cm.seasonNumber"
        const val CONVIVA_SERIES_NAME_KEY = "c3.cm.seriesName"
        const val CONVIVA_GENRE_LIST_KEY = "c3.cm.genreList"
        const val CONVIVA_CONTENT_BRAND_KEY = "c3.cm.brand"

        const val CONVIVA_AD_ID_KEY = "c3.ad.id"
        const val CONVIVA_AD_CREATIVE_ID_KEY = "c3.ad.creativeId"
        const val CONVIVA_FIRST_AD_CREATIVE_ID_KEY = "c3.ad.firstCreativeId"
        const val CONVIVA_AD_POSITION_KEY = "c3.ad.position"
        const val CONVIVA_AD_SYSTEM_KEY = "c3.ad.system"

        const val TITLE = "title"
    }

    /**
     * Set by attachPlayer and read by the listeners for the ad context, the content URL and the
     * raw player.
     */
    private var player: Player? = null
    /**
     * Rebuilt on every PLAYBACK_REQUEST; the ad analytics is built with the video analytics as its
     * parent, so the two are replaced and released together.
     */
    private var videoAnalytics: ConvivaVideoAnalytics? = null
    private var adAnalytics: ConvivaAdAnalytics? = null

    /**
     * Each SDK push sends this whole map, and no method here removes a key, so values from earlier
     * calls and earlier sessions stay until overwritten.
     */
    private val convivaContentInfo = mutableMapOf<String?, Any?>()

    /**
     * Starts true so events before the first request pass the gate in reportEvent; each
     * PLAYBACK_REQUEST recomputes it.
     */
    private var shouldEnableConvivaForSession = true

    /**
     * Alive only while an observer is counting; isAnalyticsSyncStarted reads it so a second
     * observer is not started.
     */
    private var analyticsSyncHandlerThread: HandlerThread? = null
    private var thresholdObserver: ThresholdObserver? = null
    /**
     * Kept from the last request that carried reportingData.
     */
    private var playerStreamType: PlayerStreamType? = null
    /**
     * Captured when the player enters LOADING and reused in ad info, so ad sessions carry the
     * content stream URL.
     */
    private var streamURL: String? = null
    private var isLive = false

    internal val moshi =
        Moshi
            .Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

    override fun reportEvent(
        event: String,
        reportingData: Map<String, Any?>?,
        sessionType: ReportingSessionType,
    ) {
        // Every event except PLAYBACK_REQUEST passes this gate. The flag is re-evaluated inside
        // PLAYBACK_REQUEST, so a disabled session drops events until the next request.
        if (shouldEnableConvivaForSession || event == PlaybackEvent.PLAYBACK_REQUEST.event) {
            when (event) {
                PlaybackEvent.PLAYBACK_REQUEST.event -> {
                    // Fresh SDK objects for each request; the previous pair is released in
                    // resetPlaybackSession or reset.
                    videoAnalytics =
                        ConvivaAnalytics.buildVideoAnalytics(ConvivaSessionManager.convivaConfig.appContext)
                    adAnalytics =
                        ConvivaAnalytics.buildAdAnalytics(
                            ConvivaSessionManager.convivaConfig.appContext,
                            videoAnalytics,
                        )

                    // A non-null map must hold a PlayerStreamType under stream_type, or the cast
                    // throws; a null map keeps the stream type of the previous request.
                    reportingData?.let {
                        playerStreamType = it["stream_type"] as PlayerStreamType
                    }
                    // Compares the enum name with LIVE, so a null stream type counts as VOD.
                    isLive = playerStreamType?.name == "LIVE"
                    // Decided by the shared helper from liveness and both thresholds; when false,
                    // no content info is sent, nothing is reported requested and no observer
                    // starts.
                    shouldEnableConvivaForSession =
                        shouldEnableReporting(
                            isLive,
                            ConvivaSessionManager.livePlaybackMonitorThreshold,
                            ConvivaSessionManager.vodPlaybackMonitorThreshold,
                        )
                    // The threshold the observer counts against; if it is null, no observer is
                    // started.
                    val sessionThreshold =
                        if (isLive) {
                            ConvivaSessionManager.livePlaybackMonitorThreshold
                        } else {
                            ConvivaSessionManager.vodPlaybackMonitorThreshold
                        }

                    if (shouldEnableConvivaForSession) {
                        val map = HashMap<String, Any>()
                        map["Conviva.allowBackgroundPlayback"] =
                            ConvivaSessionManager.convivaConfig.allowBackgroundDataCapture
                        videoAnalytics?.setContentInfo(map)

                        // Both content-info pushes happen before reportPlaybackRequested, so the
                        // request is reported with asset name, viewer id and the other fields
                        // already set.
                        setContentInfo(reportingData)
                        videoAnalytics?.reportPlaybackRequested()

                        // A request while an observer is still alive does not restart it, so the
                        // running observer keeps its earlier count and threshold.
                        if (!isAnalyticsSyncStarted() && sessionThreshold != null) {
                            startThresholdObserver(sessionThreshold.toLong())
                        }
                    }
                }

                ApplicationEvent.APP_FOREGROUND.event -> {
                    ConvivaAnalytics.reportAppForegrounded()
                }

                ApplicationEvent.APP_BACKGROUND.event -> {
                    ConvivaAnalytics.reportAppBackgrounded()
                }

                // The formatted message goes to the SDK together with the original map as extra
                // attributes.
                PlaybackEvent.PLAYBACK_ERROR.event -> {
                    analyticsLogger.trace { "reportingData: $reportingData" }
                    val error = formatConvivaErrorMessage(reportingData)
                    analyticsLogger.trace { "error: $error" }
                    videoAnalytics?.reportPlaybackFailed(error, reportingData)
                }

                // Interrupts are matched by the enum's toString, not an event property, and
                // reported as the SDK's user-wait pair.
                InterruptEvent.INTERRUPT_START.toString() -> {
                    videoAnalytics?.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_STARTED.toString())
                }

                InterruptEvent.INTERRUPT_END.toString() -> {
                    videoAnalytics?.reportPlaybackEvent(ConvivaSdkConstants.Events.USER_WAIT_ENDED.toString())
                }

                else -> {
                    // Any other event name is forwarded as a custom playback event with its data
                    // map unchanged.
                    videoAnalytics?.reportPlaybackEvent(event, reportingData)
                }
            }
        }
    }

    /**
     * Formats the error message from the reporting data to a Conviva-compatible string.
     *
     * @param reportingData The reporting data containing error details.
     * @return The formatted Conviva error message.
     */
    private fun formatConvivaErrorMessage(reportingData: Map<String, Any?>?): String {
        val internalError = reportingData?.get("error_internal")?.toString()
        val internalErrorCode = extractInternalErrorCode(internalError)
        val errorMessage = reportingData?.get("error")?.toString() ?: ""
        val errorDetail = reportingData?.get("error_message")?.toString() ?: ""

        // With error X, internal code C and message M the result is "X (C) | M"; without a code it
        // is "X | M", and with no data at all it is " | ".
        return if (internalErrorCode.isNotEmpty()) {
            "$errorMessage ($internalErrorCode) | $errorDetail"
        } else {
            "$errorMessage | $errorDetail"
        }
    }

    /**
     * A missing break or a missing position reports UNKNOWN, like an explicit UNKNOWN.
     */
    private fun getAdPositionLabel(adPosition: AdContentTimePosition?): String {
        return when (adPosition) {
            AdContentTimePosition.PREROLL -> "Pre-roll"
            AdContentTimePosition.MIDROLL -> "Mid-roll"
            AdContentTimePosition.POSTROLL -> "Post-roll"
            AdContentTimePosition.UNKNOWN -> "UNKNOWN"
            null -> "UNKNOWN"
        }
    }

    /**
     * "Drama,Comedy" gives "Drama" and "Drama, Comedy" also gives "Drama", with no trimming; an
     * empty string gives "" rather than null, so the NA fallback applies only to a null genre.
     */
    private fun getPrimaryGenre(genreList: String?): String? = genreList?.split(",")?.get(0)

    /**
     * False both before any observer has started and after its thread was quit.
     */
    private fun isAnalyticsSyncStarted(): Boolean = analyticsSyncHandlerThread?.isAlive ?: false

    private fun reportAdMetric(
        key: String,
        value: Any,
    ) {
        // Forwarded only while an AdComposedPlayer reports the AD context; in main content or for
        // a plain Player the metric is dropped, so content state never lands in the ad session.
        if ((player as? AdComposedPlayer)?.playerContext == PlayerContext.AD) {
            adAnalytics?.reportAdMetric(key, value)
        }
    }

    /**
     * Does nothing for a null map. content_name, content_id and content_type, plus app_version and
     * app_name in the common data, are cast to String, so a missing or null value throws; most
     * other fields fall back to NA.
     */
    private fun setContentInfo(contentInfo: Map<String, Any?>?) {
        contentInfo?.let {
            convivaContentInfo["Conviva.assetName"] = contentInfo["content_name"] as String
            // A user id set through reportMetadata wins over user_id in the common reporting data,
            // then NA.
            convivaContentInfo["Conviva.viewerId"] = ConvivaSessionManager.userId ?:
                    ConvivaSessionManager.commonReportingData["user_id"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_CONTENT_ID_KEY] =
                contentInfo["content_id"] as String
            convivaContentInfo[ConvivaKeys.CONVIVA_CHANNEL_KEY] = contentInfo["channel"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_GENRE_KEY] =
                getPrimaryGenre(contentInfo["genre"]?.toString()) ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_UTM_URL] = "Null"
            convivaContentInfo["Conviva.isLive"] = isLive
            convivaContentInfo[ConvivaKeys.CONVIVA_CONTENT_TYPE_KEY] = playerStreamType?.name ?: ""
            convivaContentInfo["Conviva.defaultResource"] =
                contentInfo["cdn_name"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_AFFILIATE_KEY] = contentInfo["affiliate"] ?: "NA"
            convivaContentInfo[ConvivaKeys.ASSET_PROVIDER_KEY] =
                contentInfo["asset_provider_name"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_EPISODE_NUMBER_KEY] =
                contentInfo["episode_number"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_EPISODE_TITLE_KEY] =
                contentInfo["episode_name"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_CONTENT_CATEGORY_TYPE_KEY] =
                contentInfo["content_type"] as String
            convivaContentInfo[ConvivaKeys.CONVIVA_SEASON_NUMBER_KEY] =
                contentInfo["season_number"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_SERIES_NAME_KEY] =
                contentInfo["series_name"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_GENRE_LIST_KEY] = contentInfo["genre"] ?: "NA"
            convivaContentInfo[ConvivaKeys.CONVIVA_CONTENT_BRAND_KEY] = contentInfo["brand"] ?: "NA"

            convivaContentInfo[ConvivaKeys.CONVIVA_APP_VERSION_KEY] =
                ConvivaSessionManager.commonReportingData["app_version"] as String
            convivaContentInfo["Conviva.playerName"] =
                ConvivaSessionManager.commonReportingData["app_name"] as String
            convivaContentInfo["Conviva.framework"] = "AndroidXMedia3"
            convivaContentInfo["Conviva.frameworkVersion"] = "1.8.0"

            videoAnalytics?.setContentInfo(convivaContentInfo)
        }
    }

    /**
     * Every metadata key is merged verbatim into the content info. A user_id present with a null
     * value clears the stored user id. Local state is always updated, but it is only pushed
     * to the SDK when the session is enabled.
     */
    override fun reportMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>?,
    ) {
        metadata?.entries?.forEach { it ->
            convivaContentInfo[it.key] = it.value
        }
        if (metadata?.containsKey("user_id") == true) {
            ConvivaSessionManager.userId = metadata["user_id"]?.toString()
        }
        if (shouldEnableConvivaForSession) {
            videoAnalytics?.setContentInfo(convivaContentInfo)
        }
    }

    /**
     * Only the title key is acted on: its value becomes both the episode title and the asset name,
     * and the map is pushed at once, even when the session flag is false. Other keys are ignored.
     */
    override fun updateMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>,
    ) {
        metadata.entries.forEach { it ->
            if (it.key == ConvivaKeys.TITLE) {
                convivaContentInfo[ConvivaKeys.CONVIVA_EPISODE_TITLE_KEY] = it.value
                convivaContentInfo["Conviva.assetName"] = it.value
                videoAnalytics?.setContentInfo(convivaContentInfo)
            }
        }
    }

    /**
     * Stops the observer, releases this session's SDK objects and then the global
     * ConvivaAnalytics; unlike resetPlaybackSession it reports no playback end.
     */
    override fun reset() {
        stopThresholdObserver()
        videoAnalytics?.release()
        adAnalytics?.release()
        ConvivaAnalytics.release()
    }

    /**
     * Reports the end before releasing; called from the STOPPING branch, which has already stopped
     * the observer, and the global SDK stays up.
     */
    fun resetPlaybackSession() {
        videoAnalytics?.reportPlaybackEnded()
        videoAnalytics?.release()
        adAnalytics?.release()
    }

    /**
     * The looper getter of a started HandlerThread waits until the looper exists, so the observer
     * can be bound right after start; the first tick fires one second later.
     */
    private fun startThresholdObserver(threshold: Long) {
        analyticsSyncHandlerThread =
            HandlerThread(
                ConvivaAnalyticsReporter::class.java.simpleName,
                Process.THREAD_PRIORITY_BACKGROUND,
            ).apply { start() }
        thresholdObserver = ThresholdObserver(analyticsSyncHandlerThread!!.looper, threshold, this)
        thresholdObserver?.scheduleTimer()
    }

    /**
     * Quitting the looper drops pending tick messages. Clearing thresholdObserver also turns an
     * already posted end runnable into a no-op, since that runnable checks identity against this
     * field.
     */
    private fun stopThresholdObserver() {
        analyticsSyncHandlerThread?.let {
            if (it.isAlive) {
                it.quit()
            }
        }
        analyticsSyncHandlerThread = null
        thresholdObserver = null
    }


    /**
     * Registered only on an AdComposedPlayer in attachPlayer; individual ads go to adAnalytics,
     * while ad breaks go to videoAnalytics.
     */
    private val internalAdEventListener = object : AdEventListener {
        override fun onAdStart(adInfo: AdInfo) {
            val adInfoMap = mutableMapOf<String, Any>()
            // The viewer id here comes only from the common reporting data, not from the user id
            // that reportMetadata can set.
            adInfoMap["Conviva.viewerId"] = ConvivaSessionManager.commonReportingData["user_id"]?.toString() ?: "NA"

            streamURL?.let { adInfoMap["Conviva.streamUrl"] = it }
            adInfoMap[ConvivaKeys.CONVIVA_AD_ID_KEY] = adInfo.adID
            adInfoMap[ConvivaKeys.CONVIVA_AD_POSITION_KEY] = getAdPositionLabel(adInfo.adBreakInfo?.contentTimePosition)
            adInfoMap["Conviva.duration"] = adInfo.durationMs
            adInfoMap[ConvivaKeys.CONVIVA_AD_SYSTEM_KEY] =
                adInfo.adVastProperties?.adSystem ?: "NA"
            adInfoMap[ConvivaKeys.CONVIVA_AD_CREATIVE_ID_KEY] =
                adInfo.adVastProperties?.creativeId ?: "NA"
            adInfoMap[ConvivaKeys.CONVIVA_FIRST_AD_CREATIVE_ID_KEY] = "NA"
            // Prefers the VAST ad title, then the ad's own title, then an empty string.
            adInfoMap["Conviva.assetName"] = adInfo.adVastProperties?.adTitle
                ?: adInfo.adTitle
                ?: ""
            adInfoMap["Conviva.framework"] = "AndroidXMedia3"
            adInfoMap["Conviva.frameworkVersion"] = "1.8.0"
            // Loaded, started and then PLAYING are sent back to back; this PLAYING goes straight
            // to adAnalytics, without reportAdMetric's context check.
            adAnalytics?.reportAdLoaded()
            adAnalytics?.reportAdStarted(adInfoMap)
            adAnalytics?.reportAdMetric("Conviva.playback_state", ConvivaSdkConstants.PlayerState.PLAYING)
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            // video analytics is the parent of ad video analytics
            // We'll start the ad break on video analytics instance itself and update the ad metadata on ad video analytics instance
            val adInsertionType = if (player is AdComposedPlayer) (player as AdComposedPlayer).adInsertionType else null
            // An insertion type other than SSAI or CSAI, or a player that is not an
            // AdComposedPlayer, gives a null ad type.
            val adType = when (adInsertionType) {
                AdInsertionType.SSAI -> ConvivaSdkConstants.AdType.SERVER_SIDE
                AdInsertionType.CSAI -> ConvivaSdkConstants.AdType.CLIENT_SIDE
                else -> null
            }
            videoAnalytics?.reportAdBreakStarted(ConvivaSdkConstants.AdPlayer.CONTENT, adType, adBreakInfoToMap(adBreakInfo))
        }

        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            videoAnalytics?.reportAdBreakEnded()
        }

        override fun onAdEnd(adInfo: AdInfo) {
            adAnalytics?.reportAdEnded()
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            when (adTrackingEvent) {
                // A skip is followed at once by an ad end; every other tracking event is ignored.
                AdTrackingEvent.AD_SKIPPED_EVENT -> {
                    adAnalytics?.reportAdSkipped()
                    adAnalytics?.reportAdEnded()
                }
                else -> {}
            }
        }

        override fun onAdError(error: Error) {
            // Only the message is passed on; playback errors raised during an ad are reported
            // separately in onError.
            adAnalytics?.reportAdFailed(error.errorMessage)
        }
    }

    /**
     * Ad playback state goes only through reportAdMetric, so it reaches the SDK only in the AD
     * context.
     */
    private val internalPlayerListener = object: Player.Listener {
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            when (playbackState) {

                PlaybackState.LOADING -> {
                    // A null URL clears streamURL but leaves the earlier URL in the content map.
                    streamURL = player?.contentURL
                    streamURL?.let {
                        convivaContentInfo["Conviva.streamUrl"] = it
                        videoAnalytics?.setContentInfo(convivaContentInfo)
                    }
                }
                PlaybackState.STARTED -> {
                    reportAdMetric(
                        "Conviva.playback_state",
                        ConvivaSdkConstants.PlayerState.PLAYING
                    )
                }
                PlaybackState.PAUSED -> {
                    reportAdMetric(
                        "Conviva.playback_state",
                        ConvivaSdkConstants.PlayerState.PAUSED
                    )
                }
                // Stopping sends STOPPED to the ad session, then quits the observer so it cannot
                // report playback ended a second time, then ends and releases the session.
                PlaybackState.STOPPING -> {
                    reportAdMetric(
                        "Conviva.playback_state",
                        ConvivaSdkConstants.PlayerState.STOPPED
                    )
                    if (isAnalyticsSyncStarted()) {
                        stopThresholdObserver()
                    }
                    resetPlaybackSession()
                }
                else -> {}
            }

            // Runs after the playback-state branch, so a STARTED callback with active buffering
            // leaves BUFFERING as the last ad metric; a paused player is never reported as
            // buffering.
            when (bufferingState) {
                BufferingState.ACTIVE -> {
                    if (playbackState != PlaybackState.PAUSED) {
                        reportAdMetric(
                            "Conviva.playback_state",
                            ConvivaSdkConstants.PlayerState.BUFFERING
                        )
                    }
                }
                else -> {}
            }
        }

        override fun onError(error: Error) {
            val playbackError = PlaybackError(
                description = error.contextDescription,
                code = ErrorUtils.hexErrorCode(error),
                internalError = error.internalError,
                message = error.errorMessage
            )

            // Going through reportEvent means a disabled session drops the playback error; in the
            // AD context a fatal ad error is sent as well.
            reportEvent(PlaybackEvent.PLAYBACK_ERROR.event, playbackError.data)
            analyticsLogger.trace { "onError message error: $error" }
            analyticsLogger.trace { "onError message playbackError: $playbackError" }

            (player as? AdComposedPlayer)?.playerContext?.let { playerContext ->
                when (playerContext) {
                    PlayerContext.AD -> {
                        adAnalytics?.reportAdError(error.errorMessage, ConvivaSdkConstants.ErrorSeverity.FATAL)
                    }
                    else -> {}
                }
            }
        }

        override fun onRawPlayerReady() {
            // A null raw player is skipped; a raw player that is not an ExoPlayer makes the cast
            // throw.
            player?.rawPlayer?.let {
                val exoPlayer = it as ExoPlayer
                videoAnalytics?.setPlayer(exoPlayer)
            }
        }
    }

    private val internalAuxilaryListener = object : Player.AuxiliaryListener {
        override fun onNetworkInfoChanged(networkInfo: NetworkInformation) {
            // A bitrate change goes to the content session only in the MAIN context and to the ad
            // session only in the AD context; a null or other context sends neither.
            val playerContext = (player as? AdComposedPlayer)?.playerContext
            when (playerContext) {
                PlayerContext.MAIN -> {
                    videoAnalytics?.reportPlaybackMetric("Conviva.playback_bitrate", networkInfo.formatBitrate)
                }
                else -> {}
            }
            reportAdMetric("Conviva.playback_bitrate", networkInfo.formatBitrate)
        }

        override fun onStreamInfoChanged(streamInfo: StreamInformation) {
            // The frame rate is merged and the whole map re-sent on every stream change, without
            // checking the session flag.
            convivaContentInfo["Conviva.encodedFrameRate"] =
                streamInfo.displayedFrameRate

            videoAnalytics?.setContentInfo(convivaContentInfo)
        }
    }

    /**
     * The player is always stored, but listeners are added only if the flag is true now; a later
     * request that changes the flag neither adds nor removes them.
     */
    fun attachPlayer(player: Player) {
        this.player = player
        if (shouldEnableConvivaForSession) {
            player.addListener(internalPlayerListener)
            player.addAuxiliaryListener(internalAuxilaryListener)
            (player as? AdComposedPlayer)?.registerAdListener(internalAdEventListener)
        }
    }

    /**
     * Runs on the background looper and counts elapsed milliseconds for the reporter; each
     * observer start makes a new instance, so the count begins at zero.
     */
    internal class ThresholdObserver(
        looper: Looper,
        val syncThreshold: Long,
        private val convivaAnalyticsReporter: ConvivaAnalyticsReporter,
    ) : Handler(looper) {
        var currentTimerValue: Long = 0

        /**
         * Each message advances the count and schedules the next one, so ticks continue until the
         * looper quits, even after the end has been posted.
         */
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            sync()
            scheduleTimer()
        }

        /**
         * The counter is in milliseconds, so syncThreshold is read as milliseconds too. With a
         * threshold of 30000, the 30th tick (about 30 s after the request) has the main thread stop
         * the observer and report playback ended. Live and VOD differ only in which threshold was
         * passed in.
         */
        private fun sync() {
            currentTimerValue += 1000
            if (convivaAnalyticsReporter.isLive) {
                if (currentTimerValue >= syncThreshold) {
                    // stop threshold check after playback request is ended for live player
                    endOnMainThread()
                }
            } else {
                if (currentTimerValue >= syncThreshold) {
                    // stop threshold check after playback request is ended for VOD player
                    endOnMainThread()
                }
            }
        }

        private fun endOnMainThread() {
            Handler(Looper.getMainLooper()).post {
                // The identity check skips the work if this observer was already stopped or
                // replaced by a newer one, so a stale tick cannot end a later session.
                if (convivaAnalyticsReporter.thresholdObserver === this@ThresholdObserver) {
                    convivaAnalyticsReporter.stopThresholdObserver()
                    convivaAnalyticsReporter.videoAnalytics?.reportPlaybackEnded()
                }
            }
        }

        fun scheduleTimer() {
            // The one-second delay is measured from this call, after sync has run, so the real
            // interval is slightly longer and the count drifts behind wall time.
            sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(1))
        }
    }
}
