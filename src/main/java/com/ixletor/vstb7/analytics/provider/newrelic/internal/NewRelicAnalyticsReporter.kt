/*
 * Turns player, ad, download and app events into New Relic custom events, adding common, content
 * and playback attributes to each one. A player passed to attachPlayer feeds three listeners.
 * Their callbacks turn state changes, track switches, errors and ad callbacks into reportEvent
 * calls. reportEvent builds one attribute map from three stores and the last network and stream
 * info, then records it under config.primaryEventType. The three stores are commonReportingData
 * for every event, latestMetaData for the live content and lastContentMetaData for the content
 * loaded at LOADING. initialize must run before any event is reported, because reportEvent and the
 * progress timer read the lateinit config.
 */
package com.ixletor.vstb7.analytics.provider.newrelic.internal

import android.os.CountDownTimer
import android.os.SystemClock
import androidx.media3.common.util.UnstableApi
import com.newrelic.agent.android.NewRelic
import com.ixletor.vstb7.analytics.model.AdPlayback
import com.ixletor.vstb7.analytics.model.AdPlaybackEvent
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.ApplicationEvent
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.DownloadEvent
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRecoveryStatusData
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.UserEvent
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.util.generateUUID
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

@UnstableApi
internal object NewRelicAnalyticsReporter : AnalyticsReporter {
    override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NEWRELIC
    private lateinit var config: NewRelicConfiguration
    private var player: Player? = null

    /**
     * Attributes merged into every event by addCommonAttributes, filled from application metadata
     * and updateCommonReportingData.
     */
    private val commonReportingData = ConcurrentHashMap<String, Any?>()
    /**
     * Content metadata as most recently updated; only playback and ad events carry it.
     */
    private val latestMetaData = ConcurrentHashMap<String, Any?>()
    /**
     * Copy of latestMetaData taken at LOADING and kept up to date by updateMetadata; STOPPED and
     * PAUSED events use it while it is non-empty, and it is cleared on STOPPING.
     */
    private val lastContentMetaData = ConcurrentHashMap<String, Any?>()

    /**
     * Set only for live streams, at LOADING or LIVE_PROGRAM_START, and cleared at program end or
     * stop; sent as program_playback_session_id.
     */
    private var programPlaybackSessionId: String? = null
    /**
     * True from a fresh STARTED (one not following a pause) until STOPPING; content_duration_sec
     * is only sent while it holds.
     */
    private var isPlaybackStarted = false
    /**
     * elapsedRealtime at the last PLAYBACK_REQUEST report; PLAYBACK_STARTED derives
     * playback_started_time_sec from it.
     */
    private var playbackRequestTimeMs = 0L

    /**
     * Ad between onAdStart and onAdEnd; skip and click tracking events are only reported while it
     * is set.
     */
    private var activeAd: AdInfo? = null

    /**
     * Last reported states; the send methods compare against them so a repeated state produces no
     * second event.
     */
    private var lastPlaybackState: PlaybackState? = null
    private var lastBufferingState: BufferingState? = null
    private var lastSeekingState: SeekingState? = null
    private var lastNetworkInformation: NetworkInformation? = null
    private var lastStreamInformation: StreamInformation? = null
    /**
     * Bitrate of the current video variant after toKiloBitsPerSecond; 0 means none seen since the
     * last LOADING, and then last_played_variant is left out.
     */
    private var lastPlayedVariant: Int = 0
    /**
     * Read once when an AdComposedPlayer is attached and added as ad_session_id to every playback
     * and ad event.
     */
    private var adSessionID: String? = null
    private var playbackProgressCountDownTimer: CountDownTimer? = null

    /**
     * Each state callback passes all three states, so the three send methods each filter out
     * states that have not changed.
     */
    private val internalPlayerListener = object : Player.Listener {
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            sendPlaybackStateEvent(playbackState)
            sendPlaybackBufferingEvent(bufferingState)
            sendPlaybackSeekEvent(seekingState)
        }

        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            defaultAnalyticsReporterLogger.debug { "onActiveTrackVariantChanged $variantInfo" }
            val metadata = mutableMapOf<String, Any?>()
            val eventData = mutableMapOf<String, Any?>()
            // Only video, audio and text variants produce an event; any other type yields null and
            // nothing is reported or stored.
            val event = when (variantInfo.type) {
                TrackVariantInfo.Type.VIDEO -> {
                    metadata["video_resolution"] = "${variantInfo.width}x${variantInfo.height}"
                    // Sends the bitrate that was playing before the switch, then stores the new
                    // one for the next switch or error.
                    if (lastPlayedVariant != 0) {
                        eventData["last_played_variant"] = lastPlayedVariant
                    }
                    lastPlayedVariant = variantInfo.bitRate.toKiloBitsPerSecond()
                    PlaybackEvent.PLAYBACK_VARIANT_CHANGE.event
                }
                TrackVariantInfo.Type.AUDIO -> {
                    // displayLanguage uses the device's default locale, so tag "fr" becomes
                    // "French" on an English device.
                    metadata["audio_language"] = Locale.forLanguageTag(variantInfo.languageCode).displayLanguage
                    PlaybackEvent.PLAYBACK_AUDIO_LANGUAGE_CHANGE.event
                }
                TrackVariantInfo.Type.TEXT -> {
                    metadata["subtitle_language"] = Locale.forLanguageTag(variantInfo.languageCode).displayLanguage
                    PlaybackEvent.PLAYBACK_SUBTITLE_LANGUAGE_CHANGE.event
                }
                else -> null
            }
            // Metadata is stored before the event is reported, so the change event already carries
            // the new resolution or language.
            if (metadata.isNotEmpty()) {
                updateMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
            if (event != null) {
                reportEvent(event, eventData)
            }
        }

        override fun onError(error: Error) {
            reportEvent(
                PlaybackEvent.PLAYBACK_ERROR.event,
                mutableMapOf<String, Any?>().apply {
                    put("error_code", ErrorUtils.hexErrorCode(error))
                    put("error_message", error.errorMessage)
                    error.contextDescription?.let { put("error_description", it) }
                    error.internalError?.let { put("error_internal", it.toString()) }
                    // Same rule as variant changes: the bitrate playing when the error happened is
                    // sent only if one was recorded.
                    if (lastPlayedVariant != 0) {
                        put("last_played_variant", lastPlayedVariant)
                    }
                }
            )
        }

        override fun onStreamEnded() {
            reportEvent(PlaybackEvent.PLAYBACK_COMPLETE.event, mapOf("current_position" to currentPositionInSeconds))
        }

        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            reportEvent(
                PlaybackEvent.PLAYBACK_RECOVERY_STATUS.event,
                PlaybackRecoveryStatusData(recoveryStatus.reportingEventPayload).data,
            )
        }

        // Reads the player's current video variants and keeps the highest and lowest bitrates as
        // playback metadata; with no player or an empty list nothing is stored.
        override fun onTrackAvailabilityChanged() {
            val avlTrackMap = player?.availableTrackVariants(TrackVariantInfo.Type.VIDEO)
            val highestBitrateVariant = avlTrackMap?.maxByOrNull { it.bitRate }
            val lowestBitrateVariant = avlTrackMap?.minByOrNull { it.bitRate }
            val metadata = mutableMapOf<String, Any?>()
            highestBitrateVariant?.let { metadata["highest_variant_bandwidth_kb"] = it.bitRate.toKiloBitsPerSecond() }
            lowestBitrateVariant?.let { metadata["lowest_variant_bandwidth_kb"] = it.bitRate.toKiloBitsPerSecond() }
            if (metadata.isNotEmpty()) {
                updateMetadata(ReportingSessionType.PLAYBACK, metadata)
            }
        }

        // Program boundaries on a live stream start or end a program session and drop the old
        // program's name and id. Stale program attributes are therefore not sent until new
        // metadata arrives.
        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
            when (streamTimelineEvent) {
                StreamTimelineEvent.LIVE_PROGRAM_START -> {
                    programPlaybackSessionId = generateUUID()
                    resetProgramInfo()
                }
                StreamTimelineEvent.LIVE_PROGRAM_END -> {
                    programPlaybackSessionId = null
                    resetProgramInfo()
                }
                else -> {}
            }
        }
    }

    /**
     * Only caches the latest info; the values are read later when playback event attributes are
     * built.
     */
    private val internalAuxiliaryListener = object : Player.AuxiliaryListener {
        override fun onNetworkInfoChanged(networkInfo: NetworkInformation) {
            lastNetworkInformation = networkInfo
        }

        override fun onStreamInfoChanged(streamInfo: StreamInformation) {
            lastStreamInformation = streamInfo
        }
    }

    internal fun cancelPlayerInProgressTimer() {
        playbackProgressCountDownTimer?.cancel()
    }

    /**
     * Duration and tick interval are both progressIntervalMs, so the timer acts as a single
     * countdown whose onFinish fires once per interval. Any earlier timer is cancelled before a
     * new one is built. When the interval is 0 or less no new timer is built.
     */
    private fun startPlayerInProgressTimer() {
        val progressIntervalMs = config.newRelicEventReportingConfigs.progressReportingIntervalMs
        if (progressIntervalMs > 0) {
            cancelPlayerInProgressTimer()
            playbackProgressCountDownTimer = object : CountDownTimer(progressIntervalMs, progressIntervalMs) {
                // Re-arms itself only while playback is still STARTED. With a 30000 ms interval,
                // 90 s of uninterrupted play yields three INPROGRESS events, each carrying the
                // position in seconds.
                override fun onFinish() {
                    cancelPlayerInProgressTimer()
                    if (lastPlaybackState == PlaybackState.STARTED) {
                        reportEvent(PlaybackEvent.PLAYBACK_INPROGRESS.event, mapOf("current_position" to currentPositionInSeconds))
                        playbackProgressCountDownTimer?.start()
                    }
                }

                override fun onTick(millisUntilFinished: Long) {
                }
            }
        }
        playbackProgressCountDownTimer?.start()
    }

    /**
     * Adds the stored common data first, then a fresh eventUUID, the SDK version and the device
     * capability when the classifier has one.
     */
    private fun addCommonAttributes(eventAttributes: MutableMap<String, Any?>) {
        commonReportingData.addAttributesTo(eventAttributes)
        val commonAttributes = mutableMapOf<String, Any?>()
        commonAttributes["eventUUID"] = generateUUID()
        commonAttributes["qp_sdk_version"] = "7.1.84"
        DevicePerformanceClassifier.deviceCapability?.let {
            commonAttributes["device_capability"] = it.convertToString()
        }
        commonAttributes.addAttributesTo(eventAttributes)
    }

    /**
     * Used for events that are neither playback nor ad events, which therefore carry no content
     * metadata.
     */
    private fun getEventAttributeMap(reportingData: Map<String, Any?>?): MutableMap<String, Any?> {
        val eventAttributes = mutableMapOf<String, Any?>()
        reportingData?.addAttributesTo(eventAttributes)
        addCommonAttributes(eventAttributes)
        return eventAttributes
    }

    /**
     * Attributes are added in this order: content metadata, caller data, playback attributes, then
     * common attributes.
     */
    private fun getEventAttributeMapForPlayback(eventName: String, reportingData: Map<String, Any?>?): MutableMap<String, Any?> {
        val eventAttributes = mutableMapOf<String, Any?>()
        // STOPPED and PAUSED fall back to latestMetaData when the LOADING snapshot is empty, for
        // example after a stop has cleared it.
        if ((eventName == PlaybackEvent.PLAYBACK_STOPPED.event || eventName == PlaybackEvent.PLAYBACK_PAUSED.event) && lastContentMetaData.isNotEmpty()) {
            lastContentMetaData.addAttributesTo(eventAttributes)
        } else {
            latestMetaData.addAttributesTo(eventAttributes)
        }
        reportingData?.addAttributesTo(eventAttributes)
        val playbackAttributes = mutableMapOf<String, Any?>()
        playbackAttributes["player_name"] = "Quickplay Player version 7.1.84"
        player?.let { player ->
            playbackAttributes["playback_url"] = player.contentURL
            if (isPlaybackStarted && player.currentWindowDurationMs > 0) {
                // Integer division truncates, so a 125500 ms window gives 125.
                playbackAttributes["content_duration_sec"] = player.currentWindowDurationMs / 1000
            }
        }
        lastStreamInformation?.let { streamInformation ->
            playbackAttributes["playback_duration_sec"] = streamInformation.totalPlayTimeMs / 1000
            // Program fields are only sent while the stored stream_type is PlayerStreamType.LIVE;
            // a missing or differently typed value counts as not live.
            if ((latestMetaData["stream_type"] as? PlayerStreamType) == PlayerStreamType.LIVE && streamInformation.programWatchedDurationMs > 0) {
                playbackAttributes["program_playback_duration_sec"] = streamInformation.programWatchedDurationMs / 1000
            }
            if ((latestMetaData["stream_type"] as? PlayerStreamType) == PlayerStreamType.LIVE && programPlaybackSessionId != null) {
                playbackAttributes["program_playback_session_id"] = programPlaybackSessionId!!
            }
            if (eventName == PlaybackEvent.PLAYBACK_STARTED.event) {
                // Measured from the last PLAYBACK_REQUEST report; with a request at 10000 ms
                // elapsedRealtime and start at 13400 ms this gives 3.
                playbackAttributes["playback_started_time_sec"] = (SystemClock.elapsedRealtime() - playbackRequestTimeMs) / 1000
                playbackAttributes["vst_start_ms"] = streamInformation.startupTimeMs
                playbackAttributes["vst_streamload_ms"] = streamInformation.streamStartUpTimeData.ssaiStreamUrlFetchTimeMs
                playbackAttributes["vst_license_ms"] = streamInformation.streamStartUpTimeData.licenseLoadTimeMs
                playbackAttributes["vst_preroll_ms"] = streamInformation.streamStartUpTimeData.preRollAdLoadTimeMs
            }
        }
        lastNetworkInformation?.let { networkInformation ->
            playbackAttributes["current_bandwidth_kb"] = networkInformation.observedBandwidth.toKiloBitsPerSecond()
        }
        playbackAttributes.addAttributesTo(eventAttributes)
        addCommonAttributes(eventAttributes)
        return eventAttributes
    }

    private val currentPositionInSeconds: Long
        get() = player?.let { it.currentTimeInWindowMs / 1000 } ?: 0

    /**
     * Removes program keys from both maps so the current and the snapshot content data stay in
     * step.
     */
    private fun resetProgramInfo() {
        latestMetaData.remove("program_name")
        latestMetaData.remove("program_id")
        lastContentMetaData.remove("program_name")
        lastContentMetaData.remove("program_id")
    }

    @Suppress("CyclomaticComplexMethod")
    private val internalAdEventListener = object : AdEventListener {
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break End: $adBreakInfo" }
            // A null break info is reported with UNKNOWN position rather than skipped.
            val adBreakEndEvent =
                CustomEvent(AdPlaybackEvent.AD_BREAK_END.event, AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN).data)
            reportEvent(adBreakEndEvent.event, adBreakEndEvent.attributes)
        }

        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break Start: $adBreakInfo" }
            val adBreakStartEvent =
                CustomEvent(AdPlaybackEvent.AD_BREAK_START.event, AdPlayback(adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN).data)
            reportEvent(adBreakStartEvent.event, adBreakStartEvent.attributes)
        }

        override fun onAdEnd(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad End: $adInfo" }
            // Cleared before reporting, so tracking events that arrive after the end are ignored.
            activeAd = null
            val adEndEvent = CustomEvent(
                AdPlaybackEvent.AD_END.event,
                AdPlayback(
                    adContentTimePosition = adInfo.adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN,
                    adDurationSec = adInfo.durationMs.toLong() / 1000,
                    adSkipOffset = adInfo.skipOffsetMs?.takeIf { position -> position > 0 }?.toLong()?.div(1000),
                    adClickUrl = adInfo.adVastProperties?.clickThroughURL,
                ).data
            )
            reportEvent(adEndEvent.event, adEndEvent.attributes)
        }

        override fun onAdError(error: Error) {
            reportEvent(
                AdPlaybackEvent.AD_ERROR.event,
                mutableMapOf<String, Any?>().apply {
                    put("error_code", ErrorUtils.hexErrorCode(error))
                    put("error_message", error.errorMessage)
                    error.contextDescription?.let { put("error_description", it) }
                    error.internalError?.let { put("error_internal", it.toString()) }
                },
            )
        }

        override fun onAdStart(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad Start: $adInfo" }
            activeAd = adInfo
            val adStartEvent = CustomEvent(
                AdPlaybackEvent.AD_START.event,
                AdPlayback(
                    adContentTimePosition = adInfo.adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN,
                    adDurationSec = adInfo.durationMs.toLong() / 1000,
                    adSkipOffset = adInfo.skipOffsetMs?.takeIf { position -> position > 0 }?.toLong()?.div(1000),
                    adClickUrl = adInfo.adVastProperties?.clickThroughURL,
                ).data
            )
            reportEvent(adStartEvent.event, adStartEvent.attributes)
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultAnalyticsReporterLogger.trace { "Ad Tracking Event: ${adTrackingEvent.eventType}" }
            // Only skips and clicks are reported, and only with an active ad; a click is reported
            // as AD_VIEW.
            if (adTrackingEvent == AdTrackingEvent.AD_SKIPPED_EVENT) {
                activeAd?.let { adInfo ->
                    val adSkipEvent = CustomEvent(
                        AdPlaybackEvent.AD_SKIP.event,
                        AdPlayback(
                            adContentTimePosition = adInfo.adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN,
                            adDurationSec = adInfo.durationMs.toLong() / 1000,
                            adSkipOffset = adInfo.skipOffsetMs?.takeIf { position -> position > 0 }?.toLong()?.div(1000),
                            adClickUrl = adInfo.adVastProperties?.clickThroughURL,
                        ).data
                    )
                    reportEvent(adSkipEvent.event, adSkipEvent.attributes)
                }
            } else if (adTrackingEvent == AdTrackingEvent.AD_CLICKED_EVENT) {
                activeAd?.let { adInfo ->
                    val adViewEvent = CustomEvent(
                        AdPlaybackEvent.AD_VIEW.event,
                        AdPlayback(
                            adContentTimePosition = adInfo.adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN,
                            adDurationSec = adInfo.durationMs.toLong() / 1000,
                            adSkipOffset = adInfo.skipOffsetMs?.takeIf { position -> position > 0 }?.toLong()?.div(1000),
                            adClickUrl = adInfo.adVastProperties?.clickThroughURL,
                        ).data
                    )
                    reportEvent(adViewEvent.event, adViewEvent.attributes)
                }
            }
        }
    }

    /**
     * Forgets the cached states and info, so the next state of each kind counts as a change.
     */
    private fun resetPlaybackData() {
        lastPlaybackState = null
        lastBufferingState = null
        lastSeekingState = null
        lastNetworkInformation = null
        lastStreamInformation = null
    }

    private fun sendPlaybackSeekEvent(seekingState: SeekingState) {
        // Without a change nothing happens. SEEK_COMPLETE needs a preceding ACTIVE, so a first
        // INACTIVE after a reset (previous null) is only recorded.
        if (seekingState == lastSeekingState) return
        val eventData = mapOf("current_position" to currentPositionInSeconds)
        when (seekingState) {
            SeekingState.ACTIVE -> reportEvent(PlaybackEvent.PLAYBACK_SEEK_START.event, eventData)
            SeekingState.INACTIVE -> if (lastSeekingState == SeekingState.ACTIVE) {
                reportEvent(PlaybackEvent.PLAYBACK_SEEK_COMPLETE.event, eventData)
            }
        }
        lastSeekingState = seekingState
    }

    private fun sendPlaybackBufferingEvent(bufferingState: BufferingState) {
        // Same change filter and ACTIVE-to-INACTIVE rule as seeking, with no position attached.
        if (bufferingState == lastBufferingState) return
        when (bufferingState) {
            BufferingState.ACTIVE -> reportEvent(PlaybackEvent.PLAYBACK_BUFFERING_START.event, null)
            BufferingState.INACTIVE -> if (lastBufferingState == BufferingState.ACTIVE) {
                reportEvent(PlaybackEvent.PLAYBACK_BUFFERING_END.event, null)
            }
        }
        lastBufferingState = bufferingState
    }

    @Suppress("CyclomaticComplexMethod")
    private fun sendPlaybackStateEvent(playbackState: PlaybackState) {
        // Each case, except a pause while stopping, falls through to store the new state.
        if (playbackState == lastPlaybackState) return
        when (playbackState) {
            PlaybackState.STARTED -> {
                // The progress timer is restarted on every transition into STARTED, both fresh
                // starts and resumes.
                startPlayerInProgressTimer()
                val eventData = mutableMapOf<String, Any?>("current_position" to currentPositionInSeconds)
                // STARTED after PAUSED counts as a resume. Any other previous state, including
                // null, counts as a fresh start and sends vst_start_ms, or -1 when no stream info
                // has arrived yet.
                if (lastPlaybackState == PlaybackState.PAUSED) {
                    reportEvent(PlaybackEvent.PLAYBACK_RESUMED.event, eventData)
                } else {
                    isPlaybackStarted = true
                    eventData["vst_start_ms"] = lastStreamInformation?.startupTimeMs ?: -1L
                    reportEvent(PlaybackEvent.PLAYBACK_STARTED.event, eventData)
                }
            }
            PlaybackState.PAUSED -> {
                if (lastPlaybackState != PlaybackState.STOPPING) {
                    cancelPlayerInProgressTimer()
                    reportEvent(PlaybackEvent.PLAYBACK_PAUSED.event, mapOf("current_position" to currentPositionInSeconds))
                } else {
                    // A pause while stopping is ignored and the stopping state is kept.
                    return
                }
            }
            PlaybackState.LOADING -> {
                // LOADING marks a new content load. The variant history is reset, and the current
                // metadata is copied so later STOPPED and PAUSED events describe this content.
                reportEvent(PlaybackEvent.PLAYBACK_PREPARED.event, null)
                lastPlayedVariant = 0
                lastContentMetaData.clear()
                lastContentMetaData.putAll(latestMetaData)
                if ((latestMetaData["stream_type"] as? PlayerStreamType) == PlayerStreamType.LIVE) {
                    programPlaybackSessionId = generateUUID()
                }
            }
            PlaybackState.STOPPING -> {
                // STOPPED is reported before the snapshot is cleared, because its attributes are
                // built from that snapshot.
                cancelPlayerInProgressTimer()
                reportEvent(PlaybackEvent.PLAYBACK_STOPPED.event, mapOf("current_position" to currentPositionInSeconds))
                lastContentMetaData.clear()
                isPlaybackStarted = false
                programPlaybackSessionId = null
            }
            else -> {}
        }
        lastPlaybackState = playbackState
    }

    /**
     * The cast throws for a configuration of any other type. The agent is set up only when it is
     * not already running, with feature flags applied before start. The method itself only ever
     * returns null.
     */
    override fun initialize(config: AnalyticsReporter.Configuration): Error? {
        this.config = config as NewRelicConfiguration
        defaultAnalyticsReporterLogger.trace { "isStarted() : ${NewRelic.isStarted()}" }
        if (!NewRelic.isStarted()) {
            // Each flag in the map is explicitly enabled or disabled, so its value wins over the
            // agent's default.
            config.newRelicFeatureFlag.getFeatureFlagMap().forEach { (key, value) ->
                if (value) NewRelic.enableFeature(key) else NewRelic.disableFeature(key)
            }
            val newRelic = NewRelic.withApplicationToken(config.token)
            if (config.newRelicFeatureFlag.logReporting) {
                newRelic.withLogLevel(5)
            }
            newRelic.start(config.appContext)
            defaultAnalyticsReporterLogger.trace { "initialization done" }
        }
        return null
    }

    /**
     * Re-attaching the same instance is a no-op. Otherwise the old player loses all listeners and
     * the new one gains them. adSessionID is reset and refilled only for an AdComposedPlayer.
     */
    fun attachPlayer(player: Player) {
        if (this.player !== player) {
            this.player?.removeListener(internalPlayerListener)
            this.player?.removeAuxiliaryListener(internalAuxiliaryListener)

            ((this.player as? AdComposedPlayer)?.unregisterAdListener(internalAdEventListener))
            this.player = player
            adSessionID = null
            this.player?.addListener(internalPlayerListener)
            this.player?.addAuxiliaryListener(internalAuxiliaryListener)
            if (this.player is AdComposedPlayer) {
                (this.player as AdComposedPlayer).registerAdListener(internalAdEventListener)
                adSessionID = (this.player as AdComposedPlayer).adSessionId
            }
        }
    }

    /**
     * Playback and ad events get ad_session_id and full playback attributes; all other events get
     * only their own data plus common attributes. PLAYBACK_REQUEST and DOWNLOAD_REQUEST are
     * recorded under their START names.
     */
    override fun reportEvent(event: String, reportingData: Map<String, Any?>?, sessionType: ReportingSessionType) {
        var eventName = event
        val isPlaybackEvent = PlaybackEvent.isPlaybackEvent(event)
        val isAdPlaybackEvent = AdPlaybackEvent.isAdPlaybackEvent(event)
        val data = when {
            isPlaybackEvent || isAdPlaybackEvent -> {
                val playbackEventData = mutableMapOf<String, Any?>()
                reportingData?.let {
                    playbackEventData.putAll(it)
                }
                adSessionID?.let {
                    playbackEventData["ad_session_id"] = it
                }
                if (event == PlaybackEvent.PLAYBACK_REQUEST.event) {
                    eventName = PlaybackEvent.PLAYBACK_START.event
                    playbackRequestTimeMs = SystemClock.elapsedRealtime()
                }
                getEventAttributeMapForPlayback(eventName, playbackEventData)
            }
            else -> {
                eventName = if (eventName == DownloadEvent.DOWNLOAD_REQUEST.event) DownloadEvent.DOWNLOAD_START.event else eventName
                getEventAttributeMap(reportingData)
            }
        }
        defaultAnalyticsReporterLogger.trace { "Report Event: ${eventName.uppercase()} > $data" }
        // All error kinds are recorded under the single name ERROR; the original name survives,
        // uppercased, in error_type.
        if (eventName == PlaybackEvent.PLAYBACK_ERROR.event ||
            eventName == DownloadEvent.DOWNLOAD_ERROR.event ||
            eventName == ApplicationEvent.APP_ERROR.event ||
            eventName == UserEvent.USER_ACTION_ERROR.event ||
            eventName == AdPlaybackEvent.AD_ERROR.event
        ) {
            val errorMap = mutableMapOf<String, Any?>()
            errorMap["error_type"] = eventName.uppercase()

            // The lookup uses the snakeToCamelCase form of the key, so a severity already in data
            // under that form is kept and no default is derived.
            if (!data.containsKey("error_severity".snakeToCamelCase())) {
                errorMap["error_severity"] = eventName.getErrorSeverity()
            }
            errorMap.addAttributesTo(target = data)
            data["eventName"] = "ERROR"
            NewRelic.recordCustomEvent(config.primaryEventType, "ERROR", data)
        } else {
            data["eventName"] = eventName.uppercase()
            NewRelic.recordCustomEvent(config.primaryEventType, eventName.uppercase(), data)
        }
    }

    /**
     * APPLICATION metadata goes into the common data attached to every event. Any other session
     * type goes into content metadata, which only playback and ad events carry, and the LOADING
     * snapshot is left unchanged. Null metadata changes nothing.
     */
    override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, Any?>?) {
        if (sessionType == ReportingSessionType.APPLICATION) {
            metadata?.let {
                commonReportingData.putAll(it)
            }
        } else {
            metadata?.let {
                latestMetaData.putAll(it)
            }
        }
    }

    /**
     * Values are merged, and keys from earlier calls are never removed. Without device data,
     * platform_type becomes APP; without user data, user_type becomes ANONYMOUS.
     */
    override fun updateCommonReportingData(commonData: CommonReportingData) {
        val data = commonData.app.data
        this.commonReportingData.putAll(data)

        val device = commonData.device
        if (device != null) {
            this.commonReportingData.putAll(device.data)
        } else {
            this.commonReportingData["platform_type"] = PlatformType.APP
        }

        val user = commonData.user
        if (user != null) {
            this.commonReportingData.putAll(user.data)
        } else {
            this.commonReportingData["user_type"] = UserType.ANONYMOUS
        }
    }

    /**
     * Writes to both the current metadata and the LOADING snapshot. Later changes such as a new
     * resolution therefore also appear on STOPPED and PAUSED events.
     */
    override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, Any?>) {
        latestMetaData.putAll(metadata)
        lastContentMetaData.putAll(metadata)
    }
}

private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-NEWRELIC-REPORTER"

@Suppress("MemberVisibilityCanBePrivate")
internal val defaultAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)

        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
