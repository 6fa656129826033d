/*
 * Forwards player, ad and application analytics to the Datazoom SDK. Application-scoped events and
 * metadata go to the global Datazoom object. Playback-scoped ones go to a per-player DzAdapter,
 * which is created from the raw ExoPlayer when the attached player signals it is ready. Until that
 * adapter exists, playback events wait in a queue and playback metadata builds up in a map; both
 * are flushed when the adapter is created. attachPlayer registers the listeners that drive all
 * playback reporting, while initializeAsync connects the SDK and controls when the common
 * application metadata is pushed.
 */
package com.ixletor.vstb7.analytics.provider.datazoom.internal

import android.annotation.SuppressLint
import android.widget.FrameLayout

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

import com.ixletor.vstb7.analytics.config.CustomEventHandler
import com.ixletor.vstb7.analytics.model.AdContent
import com.ixletor.vstb7.analytics.model.AdPlayback
import com.ixletor.vstb7.analytics.model.AdPlaybackEvent
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.analytics.model.PlatformType
import com.ixletor.vstb7.analytics.model.Playback
import com.ixletor.vstb7.analytics.model.PlaybackError
import com.ixletor.vstb7.analytics.model.PlaybackEvent
import com.ixletor.vstb7.analytics.model.PlaybackRecoveryStatusData
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.ReportingSessionType
import com.ixletor.vstb7.analytics.model.UserType
import com.ixletor.vstb7.analytics.provider.datazoom.DatazoomConfiguration
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.performance.DevicePerformanceClassifier
import com.ixletor.vstb7.player.MediaPlaylistItemTransitionInfo
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize

import io.datazoom.sdk.Datazoom
import io.datazoom.sdk.DzAdapter
import io.datazoom.sdk.media3.createContext

/**
 * Implementation of [AnalyticsReporter] for reporting analytics data to the Datazoom sdk.
 */

@SuppressLint("NewApi")
@UnstableApi
internal class DatazoomAnalyticsReporter: AnalyticsReporter {
    /**
     * Fixed to DATAZOOM for this reporter.
     */
    override var provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.DATAZOOM
    /**
     * Set on the first onRawPlayerReady so the adapter is created once per playback; cleared only
     * when the player reaches IDLE, which lets a later ready callback create a new adapter.
     */
    private var isPlaybackInitialized = false
    /**
     * Player set by attachPlayer and read when STARTED metadata is collected; set back to null
     * when playback goes IDLE.
     */
    private var player: Player? = null

    /**
     * Becomes true only after a successful connect in initializeAsync; until then
     * updateCommonReportingData only collects data locally.
     */
    private var isEventReportingStarted = false
    /**
     * Null until the raw player is ready and again after reset; while null, playback events are
     * queued instead of sent.
     */
    private var exoPlayerDatazoomAdapter: DzAdapter? = null
    /**
     * Ad currently playing, set by onAdStart and cleared by onAdEnd and reset; ad errors and skips
     * are attributed to it.
     */
    private var activeAd: AdInfo? = null
    /**
     * Merged application metadata; putAll lets later keys overwrite earlier ones, and the whole
     * map is re-sent on every push.
     */
    private val commonReportingData = mutableMapOf<String, Any?>()
    /**
     * Merged playback metadata, re-sent whole to the adapter on every change; for example each
     * progress update replaces content_playhead_position_ms with the newest value.
     */
    private val commonPlaybackReportingData = mutableMapOf<String, Any?>()
    /**
     * Playback events, as name and data pairs, waiting for the adapter; they are replayed in the
     * order they were added.
     */
    private val pendingPlaybackEvents = mutableListOf<Pair<String, Map<String,Any?>>>()

    /**
     * Turns player callbacks into adapter setup, playback metadata and playback events.
     */
    private val internalPlayerListener = object : Player.Listener {
        override fun onRawPlayerReady() {
            defaultAnalyticsReporterLogger.trace { "onRawPlayerReady called - isPlaybackInitialized: $isPlaybackInitialized" }
            if (!isPlaybackInitialized) {
                isPlaybackInitialized = true
                // The flag is set before rawPlayer is checked, so if it is null no adapter is
                // created and no further attempt happens until IDLE clears the flag.
                val exoplayer = player?.rawPlayer
                defaultAnalyticsReporterLogger.trace { "Creating Datazoom adapter - exoplayer: ${exoplayer != null}" }
                exoplayer?.let {
                    // createContext is called with the raw player as an ExoPlayer.
                    val exoPlayerInstance = exoplayer as ExoPlayer
                    try {
                        exoPlayerDatazoomAdapter = Datazoom.createContext(exoPlayerInstance).apply {
                            setPlayerVersion("1.8.0")
                        }
                        defaultAnalyticsReporterLogger.trace { "Attaching ExoPlayer instance to Datazoom adapter." }
                        defaultAnalyticsReporterLogger.trace { "Successfully created exoPlayerDatazoomAdapter: ${exoPlayerDatazoomAdapter != null}" }
                        // Metadata collected before the player was ready goes to the adapter
                        // first, so the events flushed next are generated after the metadata is
                        // set.
                        exoPlayerDatazoomAdapter?.setMetadata(commonPlaybackReportingData)
                        defaultAnalyticsReporterLogger.trace { "commonPlaybackReportingData: ${commonPlaybackReportingData.toString()}" }
                        // Process any buffered events after adapter is created
                        processPendingBuffers()
                    } catch (e: Exception) {
                        // On failure the adapter stays null, so later playback events keep going
                        // into the pending queue.
                        defaultAnalyticsReporterLogger.error { "Failed to create Datazoom adapter: $e" }
                    }
                }
            }
        }

        // Only IDLE and STARTED change anything; buffering and seeking states are ignored.
        override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
            when (playbackState) {
                PlaybackState.IDLE -> {
                    // Teardown runs only for a playback that was initialized, so repeated IDLE
                    // callbacks remove the context once.
                    if (isPlaybackInitialized) {
                        isPlaybackInitialized = false
                        defaultAnalyticsReporterLogger
                                .trace { "Reset called on playback stopped" }
                        // The player reference is dropped, so STARTED metadata is not gathered
                        // again until attachPlayer supplies a player.
                        exoPlayerDatazoomAdapter?.let { Datazoom.removeContext(it) }
                        player = null
                    }
                }

                PlaybackState.STARTED -> {
                    // A STARTED state sends a snapshot of the variants, codecs, position and
                    // duration.
                    reportPlaybackMetadata()
                }

                else -> {}
            }
        }

        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            // Position is sent as a string and merged, so only the latest value stays in the
            // playback metadata.
            updatePlaybackMetadata(mapOf("content_playhead_position_ms" to "$currentTimeInWindowMs"))
        }

        override fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {
            when (variantInfo.type) {
                // Variants are stored by their string form under separate video and audio keys;
                // other track types are ignored.
                TrackVariantInfo.Type.VIDEO -> updatePlaybackMetadata(mapOf("video_variant" to "$variantInfo"))
                TrackVariantInfo.Type.AUDIO -> updatePlaybackMetadata(mapOf("audio_variant" to "$variantInfo"))
                else -> {}
            }
        }

        override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
            // The recovery payload is wrapped in PlaybackRecoveryStatusData and sent as a playback
            // event.
            reportEvent(event = PlaybackEvent.PLAYBACK_RECOVERY_STATUS.event,
                reportingData = PlaybackRecoveryStatusData(
                    recoveryStatusData = recoveryStatus.reportingEventPayload
                ).data,
                sessionType = ReportingSessionType.PLAYBACK)
        }

        override fun onError(e: Error) {
            // Errors are reported only while an ad with break info is active; the content is built
            // from the ad id, the break position name and the VOD stream type.
            activeAd?.let {
                it.adBreakInfo?.let { adBreakInfo ->
                    reportEvent(
                        event = PlaybackEvent.PLAYBACK_ERROR.event,
                        reportingData = PlaybackError(
                            content = AdContent(it.adID, adBreakInfo.contentTimePosition.name, PlayerStreamType.VOD),
                            code = ErrorUtils.hexErrorCode(e),
                            message = e.errorMessage,
                            description = e.contextDescription,
                            internalError = e.internalError
                        ).data,
                        sessionType = ReportingSessionType.PLAYBACK
                    )
                }
            }
        }

        // Goes through updateMetadata, so the values merge into the shared playback map instead of
        // replacing it.
        private fun updatePlaybackMetadata(metadata: Map<String, String>) {
            updateMetadata(ReportingSessionType.PLAYBACK, metadata)
        }

        // Does nothing without an attached player; every value becomes a string, so a position of
        // 12000 is sent as "12000" and a null value as "null".
        private fun reportPlaybackMetadata() {
            player?.let { player ->
                val videoVariant = player.activeTrackVariant(TrackVariantInfo.Type.VIDEO)
                val audioVariant = player.activeTrackVariant(TrackVariantInfo.Type.AUDIO)
                val videoCodecs = videoVariant.codecs
                val audioCodecs = audioVariant.codecs

                val playback = Playback(
                    videoVariant = "$videoVariant",
                    audioVariant = "$audioVariant",
                    videoCodec = videoCodecs,
                    audioCodec = audioCodecs,
                    contentPlayheadPositionMs = player.currentTimeInWindowMs,
                    contentDurationMs = player.currentWindowDurationMs
                )

                val data = playback.data.mapValues { it.value.toString() }
                // Merges into the playback metadata map through reportMetadata's PLAYBACK branch.
                reportMetadata(ReportingSessionType.PLAYBACK, data)
            }
        }
        // This override and the ones after it in this listener only call the interface defaults
        // and report nothing.
        override fun onAudioVolumeChanged(volume: Float) {
            super.onAudioVolumeChanged(volume)
        }

        override fun onDeviceAudioVolumeChanged(volume: Int) {
            super.onDeviceAudioVolumeChanged(volume)
        }

        override fun onVideoSizeChanged(size: VideoSize) {
            super.onVideoSizeChanged(size)
        }

        override fun onMediaPlaylistItemTransition(info: MediaPlaylistItemTransitionInfo) {
            super.onMediaPlaylistItemTransition(info)
        }

        override fun onStreamEnded() {
            super.onStreamEnded()
        }

        override fun onRateChanged(rate: Float, secondaryRate: Float) {
            super.onRateChanged(rate, secondaryRate)
        }
        override fun onTrackAvailabilityChanged() {
            super.onTrackAvailabilityChanged()
        }
        override fun onPlayerQueueChanged() {
            super.onPlayerQueueChanged()
        }
        override fun onPlayerAction(action: PlayerAction) {
            super.onPlayerAction(action)
        }

        override fun onPlayerViewAvailable(layout: FrameLayout) {
            super.onPlayerViewAvailable(layout)
        }

        override fun onEventReceived(event: StreamTimelineEvent, action: Action, metadata: StreamTimelineMetadata?) {
            super.onEventReceived(event, action, metadata)
        }

    }

    /**
     * Turns ad callbacks into playback-session ad events and keeps activeAd current.
     */
    private val internalAdEventListener = object : AdEventListener {
        override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break Start: $adBreakInfo" }
            // A null break info is reported with the UNKNOWN content time position.
            CustomEvent(
                event = AdPlaybackEvent.AD_BREAK_START.event, attributes = AdPlayback(
                    adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN,
                ).data
            ).let {
                reportEvent(
                    event = it.event, reportingData = it.attributes, sessionType = ReportingSessionType.PLAYBACK
                )
            }
        }

        // Same as onAdBreakStart but sends the break end event; a null break info again falls back
        // to UNKNOWN.
        override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) {
            defaultAnalyticsReporterLogger.trace { "Ad Break End: $adBreakInfo" }
            CustomEvent(
                event = AdPlaybackEvent.AD_BREAK_END.event, attributes = AdPlayback(
                    adContentTimePosition = adBreakInfo?.contentTimePosition ?: AdContentTimePosition.UNKNOWN
                ).data
            ).let {
                reportEvent(
                    event = it.event, reportingData = it.attributes, sessionType = ReportingSessionType.PLAYBACK
                )
            }
        }

        // activeAd is set before the event is sent; adBreakInfo must be non-null here, since the
        // !! throws a NullPointerException otherwise.
        override fun onAdStart(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad Start: $adInfo" }
            activeAd = adInfo
            // Duration and skip offset are converted to Long; a missing skip offset stays null.
            CustomEvent(
                event = AdPlaybackEvent.AD_START.event, attributes = AdPlayback(
                    adID = adInfo.adID,
                    adContentTimePosition = adInfo.adBreakInfo!!.contentTimePosition,
                    adDurationMs = adInfo.durationMs.toLong(),
                    adSkipOffsetMs = adInfo.skipOffsetMs?.toLong(),
                    adTitle = adInfo.adTitle
                ).data
            ).let {
                reportEvent(
                    event = it.event, reportingData = it.attributes, sessionType = ReportingSessionType.PLAYBACK
                )
            }
        }

        override fun onAdEnd(adInfo: AdInfo) {
            defaultAnalyticsReporterLogger.trace { "Ad End: $adInfo" }
            // activeAd is cleared first, so errors or skips arriving after the ad ends are not
            // attributed to it.
            activeAd = null
            CustomEvent(
                event = AdPlaybackEvent.AD_END.event, attributes = AdPlayback(
                    adID = adInfo.adID,
                    adContentTimePosition = adInfo.adBreakInfo!!.contentTimePosition,
                    adDurationMs = adInfo.durationMs.toLong(),
                    adSkipOffsetMs = adInfo.skipOffsetMs?.toLong(),
                    adTitle = adInfo.adTitle
                ).data
            ).let {
                reportEvent(
                    event = it.event, reportingData = it.attributes, sessionType = ReportingSessionType.PLAYBACK
                )
            }
        }

        override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) {
            defaultAnalyticsReporterLogger.trace { "Ad Tracking Event: ${adTrackingEvent.eventType}" }
            // Only skips are reported, and only while activeAd is set; other tracking events are
            // ignored.
            when (adTrackingEvent) {
                AdTrackingEvent.AD_SKIPPED_EVENT -> {
                    activeAd?.let {
                        CustomEvent(
                            event = AdPlaybackEvent.AD_SKIP.event, attributes = AdPlayback(
                                adID = it.adID,
                                adContentTimePosition = it.adBreakInfo!!.contentTimePosition,
                                adDurationMs = it.durationMs.toLong(),
                                adSkipOffsetMs = it.skipOffsetMs?.toLong(),
                                adTitle = it.adTitle
                            ).data
                        ).let {
                            reportEvent(
                                event = it.event, reportingData = it.attributes, sessionType = ReportingSessionType.PLAYBACK
                            )
                        }
                    }
                }
                else -> {}
            }
        }

        // This override and the ones after it only call the interface defaults.
        override fun onAdBreakInfosAvailable(adBreakInfos: List<AdBreakInfo>) {
            super.onAdBreakInfosAvailable(adBreakInfos)
        }
        override fun onAdCuePointsAvailable(cuePoints: LongArray) {
            super.onAdCuePointsAvailable(cuePoints)
        }

        override fun onAdError(e: Error) {
            super.onAdError(e)
        }

        override fun onAdPlaybackProgress(progress: AdProgressInfo) {
            super.onAdPlaybackProgress(progress)
        }
        override fun onAdRawEvent(rawEvent: Any) {
            super.onAdRawEvent(rawEvent)
        }

    }

    /**
     * Adds Playback session specific events to a buffer until the Datazoom adapter is initialized.
     * Once initialized, all buffered events are processed and sent to the Datazoom adapter.
     */
    private fun handlePlaybackEvent(event: String, data: Map<String, Any?>) {
        // Read into a local once so the null check and the call use the same adapter.
        val adapter = exoPlayerDatazoomAdapter
        if (adapter != null) {
            adapter.generateEvent(event, data)
            defaultAnalyticsReporterLogger.trace { "Generated custom event via adapter: $event" }
        } else {
            // With no adapter yet the event waits here until processPendingBuffers replays it.
            pendingPlaybackEvents.add(Pair(event, data))
            defaultAnalyticsReporterLogger.warn { "Cannot generate custom event '$event' - adapter not ready" }
        }
    }

    /**
     * Process any pending events that were buffered while waiting for adapter creation
     */
    private fun processPendingBuffers() {
        defaultAnalyticsReporterLogger.debug { "Processing pending buffers - Events: ${pendingPlaybackEvents.size}" }
        // Replays queued events in order through the current adapter.
        pendingPlaybackEvents.forEach {
            it.second?.let { data ->
                exoPlayerDatazoomAdapter?.generateEvent(it.first, data)
                defaultAnalyticsReporterLogger.trace { "Processed buffered event: ${it.first}  data: ${data.keys}" }
            }
        }
        // Emptying the queue after the replay keeps the same event from being sent twice.
        pendingPlaybackEvents.clear()
    }

    /**
     * Set the player instance to handle events flowing from the player object.
     */
    fun attachPlayer(player: Player) {
        // Attaching the same player again is ignored, so listeners are not registered twice for
        // it.
        if (player != this.player) {
            defaultAnalyticsReporterLogger.trace { "Attaching new player instance." }
            this.player = player
            player.addListener(internalPlayerListener)
            // The ad listener is registered only for players that support ads.
            if (player is AdComposedPlayer) {
                player.registerAdListener(internalAdEventListener)
            }
        }
    }

    override fun initializeAsync(config: AnalyticsReporter.Configuration, callback: Callback<Unit, Error>) {
        // The configuration must be a DatazoomConfiguration; any other type fails the cast with a
        // ClassCastException.
        DatazoomAnalyticsConnector().connect(config = config as DatazoomConfiguration) {success, error ->
            // if error occurs, return the error and exit
            if (error != null) {
                // On error the callback gets it and reporting stays not started, so common data
                // keeps building up only locally.
                callback.complete(Unit, error)
                return@connect
            }
            // mark reporting as started and push the common metadata collected so far
            isEventReportingStarted = true
            // Pushes the application metadata collected before the connection finished.
            Datazoom.setMetadata(commonReportingData)
            callback.complete(Unit, null)
        }
    }

    override fun reportEvent(
        event: String,
        reportingData: Map<String, Any?>?,
        sessionType: ReportingSessionType
    ) {
        // Events for which isEventBlacklisted returns true are dropped for both session types.
        if (!CustomEventHandler.isEventBlacklisted(event)) {
            when (sessionType) {
                ReportingSessionType.APPLICATION -> {
                    // A null payload is sent as an empty map.
                    Datazoom.generateEvent(event, reportingData.orEmpty())
                }

                ReportingSessionType.PLAYBACK -> {
                    // Playback events go to the adapter, or to the pending queue until it exists.
                    handlePlaybackEvent(event, reportingData.orEmpty())
                }
            }
        }
    }

    /**
     * A non-null map merges into the scope's stored metadata and re-sends it; null clears that
     * scope.
     */
    override fun reportMetadata(sessionType: ReportingSessionType, metadata: Map<String, Any?>?) {
        defaultAnalyticsReporterLogger.trace { "reportMetadata called - sessionType: $sessionType, metadata: ${metadata?.keys}" }
        val reportingData = mutableMapOf<String, Any?>()
        when(sessionType) {
            ReportingSessionType.APPLICATION -> {
                if (metadata != null) {
                    // The copy is merged into the stored application map, which is then sent
                    // whole.
                    reportingData.putAll(metadata)
                    commonReportingData.putAll(reportingData)
                    Datazoom.setMetadata(commonReportingData)
                } else {
                    // Only the SDK's metadata is cleared; commonReportingData keeps its keys, so a
                    // later push sends them again.
                    Datazoom.clearMetadata()
                }
            }
            ReportingSessionType.PLAYBACK -> {
                if (metadata != null) {
                    defaultAnalyticsReporterLogger.trace { "PLAYBACK metadata - adapter exists: ${exoPlayerDatazoomAdapter != null}, isPlaybackInitialized: $isPlaybackInitialized" }
                    // Stored even without an adapter, so the values reach it when onRawPlayerReady
                    // creates it.
                    commonPlaybackReportingData.putAll(metadata)
                    exoPlayerDatazoomAdapter?.setMetadata(commonPlaybackReportingData) 
                    defaultAnalyticsReporterLogger.trace { "reportMetadata called with  data: ${commonPlaybackReportingData.keys}" }
                } else {
                    // A null map clears both the stored playback metadata and the adapter's copy.
                    commonPlaybackReportingData.clear()
                    exoPlayerDatazoomAdapter?.clearMetadata()
                    defaultAnalyticsReporterLogger.trace { "Cleared PLAYBACK metadata" }
                }
            }
        }
    }

    /**
     * Drops the active ad and the adapter, so later playback events queue up again, then clears
     * the SDK's metadata and state.
     */
    override fun reset() {
        activeAd = null
        exoPlayerDatazoomAdapter?.let { Datazoom.removeContext(it) }
        exoPlayerDatazoomAdapter = null
        Datazoom.clearMetadata()
        Datazoom.clear()
    }

    /**
     * Merges app, device and user data into the application metadata, filling defaults for missing
     * parts.
     */
    override fun updateCommonReportingData(commonData: CommonReportingData) {
        commonReportingData.putAll(commonData.app.data)
        if (commonData.device != null) {
            // Device data is merged first; a missing capability is then taken from
            // DevicePerformanceClassifier when it has one.
            commonReportingData.putAll(commonData.device!!.data)
            if (commonData.device!!.deviceCapability == null) {
                DevicePerformanceClassifier.deviceCapability?.let { deviceCapability ->
                    commonReportingData["device_capability"] = deviceCapability
                }
            }
        } else {
            // With no device data the platform type is APP, and the classifier's capability is
            // added if known.
            commonReportingData["platform_type"] = PlatformType.APP
            DevicePerformanceClassifier.deviceCapability?.let { deviceCapability ->
                commonReportingData["device_capability"] = deviceCapability
            }
        }
        if (commonData.user != null) {
            commonReportingData.putAll(commonData.user!!.data)
        } else {
            // With no user the session is reported as ANONYMOUS.
            commonReportingData["user_type"] = UserType.ANONYMOUS
        }
        // push the common metadata only once event reporting has started
        if (isEventReportingStarted) {
            // Before connect succeeds the data is only stored; initializeAsync pushes it later.
            Datazoom.setMetadata(commonReportingData)
        }

    }

    /**
     * Applies metadata for one session scope without clearing anything.
     */
    override fun updateMetadata(sessionType: ReportingSessionType, metadata: Map<String, Any?>) {
        when (sessionType) {
            ReportingSessionType.APPLICATION -> {
                // The map is sent as given, not merged into commonReportingData.
                Datazoom.setMetadata(metadata)
            }

            ReportingSessionType.PLAYBACK -> {
                // Playback values merge into the stored map, which is re-sent whole if the adapter
                // exists.
                commonPlaybackReportingData.putAll(metadata)
                defaultAnalyticsReporterLogger.trace { "PLAYBACK updateMetadata - adapter exists: ${exoPlayerDatazoomAdapter != null}" }
                defaultAnalyticsReporterLogger.trace { "updateMetadata called with  data: ${commonPlaybackReportingData.keys}" }
                exoPlayerDatazoomAdapter?.setMetadata(commonPlaybackReportingData)
            }
        }
    }
}
