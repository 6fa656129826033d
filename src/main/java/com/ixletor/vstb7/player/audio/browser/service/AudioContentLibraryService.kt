/*
 * Runs an ExoPlayer inside a Media3 library session and sends playback diagnostics to every
 * connected controller. onCreate builds the player with an analytics collector that feeds a
 * PlaybackStatsListener, attaches an EventLogger subclass, gets the session callback from the
 * subclass, registers a local broadcast receiver for ad events, and then builds the session.
 * Analytics callbacks rebuild two immutable snapshots, streamInformation and networkInformation,
 * with copy. Each new snapshot is pushed as a custom command whose action name is also its bundle
 * key. onDestroy stops and releases the player and session on the player's application looper and
 * unregisters the receiver, while onTaskRemoved only stops playback.
 */
package com.ixletor.vstb7.player.audio.browser.service

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.annotation.OptIn
import androidx.core.os.bundleOf
import androidx.media3.common.AudioAttributes
import androidx.media3.common.Format
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.audio.browser.notification.PlayerAdEventObserver
import com.ixletor.vstb7.player.info.playback.BufferedRange
import com.ixletor.vstb7.player.info.playback.CodecType
import com.ixletor.vstb7.player.info.playback.DecoderInfo
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.exo.util.getMediaSourceFactory
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.getVideoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.isSoftwareCodec
import com.ixletor.vstb7.player.internal.exo.util.isSoftwareCodecV29
import java.util.concurrent.TimeUnit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Subclasses must supply the session callback and may supply activities for the session;
 * everything else, including player setup and teardown, is fixed here.
 */
@UnstableApi
public abstract class AudioContentLibraryService : MediaLibraryService() {
    /**
     * keepHistory false keeps per-session stats without event histories. The callback fires when a
     * playback session's stats are final. As a field initializer it exists before onCreate, so
     * initializeSessionAndPlayer can add it to the collector.
     */
    private val exoPlayerPlaybackStatsListener = PlaybackStatsListener(/* keepHistory = */ false, ExoPlayerPlaybackStatsListener())

    /**
     * Assigned once in initializeSessionAndPlayer. Reading it earlier throws
     * UninitializedPropertyAccessException, which is why the release and stop paths check
     * isInitialized first.
     */
    private lateinit var mediaLibrarySession: MediaLibrarySession
    /**
     * Assigned in registerPlayerAdEventObserver; unregisterPlayerAdEventObserver skips
     * unregistering when it was never set.
     */
    private lateinit var adEventObserver : PlayerAdEventObserver

    /**
     * One instance is shared by the session and the ad event observer.
     */
    private lateinit var mediaSessionCallback: AudioContentMediaSessionCallback

    /**
     * Each update replaces the snapshot with a copy, so earlier values of untouched fields carry
     * over and every message holds the latest value of every field.
     */
    private var streamInformation = StreamInformation()
    private var networkInformation = NetworkInformation()

    /**
     * Inner so it can reach handlePlaybackStatsReady and the service's snapshots.
     */
    inner class ExoPlayerPlaybackStatsListener : PlaybackStatsListener.Callback {

        @OptIn(UnstableApi::class)
        override fun onPlaybackStatsReady(
            eventTime: AnalyticsListener.EventTime,
            playbackStats: PlaybackStats
        ) {
            audioMediaLibraryServiceLogger.trace { "Playback Stats Ready: $playbackStats" }
            handlePlaybackStatsReady(playbackStats)
        }
    }

    /**
     * Installed with setListener in onCreate and removed by clearListener during release.
     */
    inner class MediaSessionServiceListener : Listener {
        override fun onForegroundServiceStartNotAllowedException() {
            // Queries the notification permission; the result is not acted upon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * The overridden events replace EventLogger's own logging for them because super is never
     * called; other events are still logged under this tag.
     */
    inner class PlaybackSessionListener : EventLogger("AUDIO_MEDIA_LIBRARY_SERVICE") {
        /**
         * Span is buffered position minus current position, clamped at 0. For example, position
         * 10_000 ms with buffer at 25_000 ms gives 15_000, while a buffer reported behind the
         * position gives 0 instead of a negative span.
         */
        @UnstableApi
        @OptIn(UnstableApi::class)
        private fun getBufferedRange(): BufferedRange {
            val currentPosition = mediaLibrarySession.player.contentPosition
            var bufferedSpan = mediaLibrarySession.player.contentBufferedPosition - currentPosition
            if (bufferedSpan < 0)
                bufferedSpan = 0

            return  BufferedRange(currentPosition, bufferedSpan)
        }

        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            // On API 29 and later the V29 check decides software versus hardware; older levels use
            // isSoftwareCodec.
            val codecType = if (Util.SDK_INT >= Build.VERSION_CODES.Q) {
                if(isSoftwareCodecV29(decoderName))
                    CodecType.SOFTWARE
                else
                    CodecType.HARDWARE
            }
            else {
                if(isSoftwareCodec(decoderName))
                    CodecType.SOFTWARE
                else
                    CodecType.HARDWARE
            }

            // The cast requires the session's player to be the ExoPlayer built in
            // initializeSessionAndPlayer; any other Player would throw ClassCastException here and
            // in the other callbacks.
            val droppedToKeyframeCount = (mediaLibrarySession.player as ExoPlayer).getDroppedToKeyframeCount()
            val frameProcessingOffsetAverage = (mediaLibrarySession.player as ExoPlayer).getVideoFrameProcessingOffsetAverage()
            streamInformation = streamInformation.copy(videoDecoderInfo = DecoderInfo(codecName = decoderName, codecType = codecType),
                videoFrameProcessingOffsetAverage = frameProcessingOffsetAverage,
                droppedToKeyframeCount = droppedToKeyframeCount
            )

            // The snapshot is stored under a key equal to the action name, and the same bundle
            // serves as the command extras and the call arguments.
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            // Only controllers connected at this moment receive the update; a controller that
            // connects later sees nothing until the next change.
            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long
        ) {
            // Audio decoders are classified with isSoftwareCodec at every API level.
            val codecType = if(isSoftwareCodec(decoderName))
                CodecType.SOFTWARE
            else
                CodecType.HARDWARE

            streamInformation = streamInformation.copy(audioDecoderInfo = DecoderInfo(codecName = decoderName, codecType = codecType))
            audioMediaLibraryServiceLogger.trace { "Audio Decoder Initialized - Stream Information: $streamInformation" }
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        override fun onVideoInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val droppedToKeyframeCount = (mediaLibrarySession.player as ExoPlayer).getDroppedToKeyframeCount()
            val frameProcessingOffsetAverage = (mediaLibrarySession.player as ExoPlayer).getVideoFrameProcessingOffsetAverage()
            // Width and height come straight from the format, so an unknown size arrives as
            // Format.NO_VALUE (-1).
            streamInformation = streamInformation.copy(videoResolution = VideoResolution(format.width, format.height),
                videoFrameProcessingOffsetAverage = frameProcessingOffsetAverage,
                droppedToKeyframeCount = droppedToKeyframeCount
            )

            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        override fun onAudioInputFormatChanged(
            eventTime: AnalyticsListener.EventTime,
            format: Format,
            decoderReuseEvaluation: DecoderReuseEvaluation?
        ) {
            val droppedToKeyframeCount = (mediaLibrarySession.player as ExoPlayer).getDroppedToKeyframeCount()
            // frameRate is a Float, and toInt truncates: 29.97 becomes 29 and the unset value -1f
            // becomes -1.
            streamInformation = streamInformation.copy(decodedFrameRate = format.frameRate.toInt(),
                droppedToKeyframeCount = droppedToKeyframeCount
            )

            audioMediaLibraryServiceLogger.trace { "Audio Input Format Changed - Stream Information: $streamInformation" }
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            val frameProcessingOffsetAverage = (mediaLibrarySession.player as ExoPlayer).getVideoFrameProcessingOffsetAverage()
            val droppedToKeyframeCount = (mediaLibrarySession.player as ExoPlayer).getDroppedToKeyframeCount()
            // The reported count replaces the previous one rather than adding to it, and it is
            // written to both dropped-frame fields.
            streamInformation = streamInformation.copy(
                droppedDecodedFrameCount = droppedFrames,
                droppedDisplayableFrameCount = droppedFrames,
                videoFrameProcessingOffsetAverage = frameProcessingOffsetAverage,
                droppedToKeyframeCount = droppedToKeyframeCount
            )

            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        override fun onBandwidthEstimate(
            eventTime: AnalyticsListener.EventTime,
            totalLoadTimeMs: Int,
            totalBytesLoaded: Long,
            bitrateEstimate: Long
        ) {
            // Load time is kept in milliseconds. A load time of 0 ms makes takeIf yield null and
            // the rate falls back to 0 instead of dividing by zero. For example, 2_500_000 bytes
            // over 2_700 ms gives 8 * 2_500_000 * 1000 / 2_700 = 7_407_407 bps.
            val averageDataRateBps = (BITS_IN_BYTE * totalBytesLoaded * TimeUnit.SECONDS.toMillis(1)).takeIf { _ ->
                val fixedDividerMs = totalLoadTimeMs.toLong()
                if (fixedDividerMs == 0L)
                    return@takeIf false
                else
                    return@takeIf true
            }
                ?.div(totalLoadTimeMs.toLong())
                ?.toInt() ?: 0

            // observedBandwidth is the rate computed above, and bandwidthEstimate is the player's
            // own estimate; onLoadCompleted later reuses this estimate.
            networkInformation = networkInformation.copy(observedBandwidth = averageDataRateBps,
                bandwidthEstimate = bitrateEstimate)

            audioMediaLibraryServiceLogger.trace { "Bandwidth Estimate - Network Information: $networkInformation" }
            val bundle = Bundle()
            bundle.putParcelable(NETWORK_INFO_CHANGED_ACTION, networkInformation)
            val sessionCommand = SessionCommand(NETWORK_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }
        }

        /**
         * Sends two commands per completed load, stream information first and then network
         * information, each built from its freshly copied snapshot.
         */
        override fun onLoadCompleted(
            eventTime: AnalyticsListener.EventTime,
            loadEventInfo: LoadEventInfo,
            mediaLoadData: MediaLoadData
        ) {
            val frameProcessingOffsetAverage = (mediaLibrarySession.player as ExoPlayer).getVideoFrameProcessingOffsetAverage()
            val droppedToKeyframeCount = (mediaLibrarySession.player as ExoPlayer).getDroppedToKeyframeCount()

            // Both frame rates come from the same track format; a load without a track format, or
            // one whose format has no frame rate, reports -1.
            streamInformation = streamInformation.copy(bufferedRange = getBufferedRange(),
                decodedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1,
                displayedFrameRate = mediaLoadData.trackFormat?.frameRate?.toInt() ?: -1,
                videoFrameProcessingOffsetAverage = frameProcessingOffsetAverage,
                droppedToKeyframeCount = droppedToKeyframeCount
            )

            audioMediaLibraryServiceLogger.trace { "Load Completed - Stream Information: $streamInformation" }
            val bundle = Bundle()
            bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
            // var because the same variable is reused for the network command below.
            var sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
            }

            // Same rule as in onBandwidthEstimate: a load of 0 ms reports 0. Otherwise bits are
            // divided by the load time in milliseconds, scaled to seconds, and narrowed to Int.
            val averageDataRateBps: Int = if (loadEventInfo.loadDurationMs == 0L)
                // For the other branch, 500_000 bytes loaded in 400 ms gives 8 * 500_000 * 1000 /
                // 400 = 10_000_000 bps.
                0
            else
                ((BITS_IN_BYTE * loadEventInfo.bytesLoaded * TimeUnit.SECONDS.toMillis(1)) /
                    loadEventInfo.loadDurationMs).toInt()

            // This value is the latest estimate passed to onBandwidthEstimate.
            val bandwidthEstimateBps = networkInformation.bandwidthEstimate
            // The per-load rate overwrites the observedBandwidth set by onBandwidthEstimate.
            // Without a track format, formatId is "UNKNOWN" and the three bitrate fields are -1.
            networkInformation = networkInformation.copy(dataSpec = loadEventInfo.dataSpec.uri.toString(),
                observedBandwidth = averageDataRateBps,
                bandwidthEstimate = bandwidthEstimateBps,
                formatId = mediaLoadData.trackFormat?.id ?: "UNKNOWN",
                formatBitrate = mediaLoadData.trackFormat?.bitrate ?: -1,
                mediaStartTimeMs = mediaLoadData.mediaStartTimeMs,
                elapsedRealtimeMs = loadEventInfo.elapsedRealtimeMs,
                bytesLoaded = loadEventInfo.bytesLoaded,
                formatAverageBitrate = mediaLoadData.trackFormat?.averageBitrate ?: -1,
                formatPeakBitrate = mediaLoadData.trackFormat?.peakBitrate ?: -1)

            audioMediaLibraryServiceLogger.trace { "Load Completed - Network Information: $networkInformation" }
            // A separate bundle keeps the network snapshot apart from the stream bundle already
            // sent.
            val networkBundle = Bundle()
            networkBundle.putParcelable(NETWORK_INFO_CHANGED_ACTION, networkInformation)
            sessionCommand = SessionCommand(NETWORK_INFO_CHANGED_ACTION, networkBundle)

            mediaLibrarySession.connectedControllers.forEach {
                    controller ->
                mediaLibrarySession.sendCustomCommand(controller, sessionCommand, networkBundle)
            }
        }
    }

    /**
     * Turns finished session stats into two rates. For example, 1_800_000 ms of play (0.5 h) with
     * 3 rebuffers totaling 90_000 ms gives a stall wait ratio of 0.05 (a fraction, not a percent)
     * and a stall rate of 6 per hour.
     */
    private fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        var rebufferDetectsPerPlayTimeHr = 0.0
        var rebufferPercentage = 0.0
        // Double division keeps fractional hours, so 900_000 ms becomes 0.25 rather than 0.
        val playTimeHr = playbackStats.totalPlayTimeMs.toDouble() / HR_TO_MS_CONVERSION_FACTOR
        // With no rebuffers or no play time both values stay 0.0 and neither division runs.
        if (playbackStats.totalRebufferCount > 0 && playbackStats.totalPlayTimeMs > 0) {
            rebufferPercentage = playbackStats.totalRebufferTimeMs.toDouble() / playbackStats.totalPlayTimeMs
            rebufferDetectsPerPlayTimeHr = playbackStats.totalRebufferCount / playTimeHr
        }

        // Ratios come from the reported stats, totals from the listener's combined stats.
        val combinedPlaybackStats = exoPlayerPlaybackStatsListener.combinedPlaybackStats
        // Ratios describe only the reported session, while the totals come from the combined stats
        // of all sessions seen by the listener.
        streamInformation = streamInformation.copy(stallWaitRatio = rebufferPercentage,
            stallRate =rebufferDetectsPerPlayTimeHr,
            totalStallTimeMs = combinedPlaybackStats.totalRebufferTimeMs,
            numberOfStalls = combinedPlaybackStats.totalRebufferCount,
            totalPlayTimeMs = combinedPlaybackStats.totalPlayTimeMs,
            totalPausedTimeMs = combinedPlaybackStats.totalPausedTimeMs,
            totalWaitTimeMs = combinedPlaybackStats.totalWaitTimeMs,
            totalSeekTimeMs = combinedPlaybackStats.totalSeekTimeMs)

        val bundle = Bundle()
        bundle.putParcelable(STREAM_INFO_CHANGED_ACTION, streamInformation)
        val sessionCommand = SessionCommand(STREAM_INFO_CHANGED_ACTION, bundle)

        mediaLibrarySession.connectedControllers.forEach {
                controller ->
            mediaLibrarySession.sendCustomCommand(controller, sessionCommand, bundle)
        }
    }

    private fun initializeSessionAndPlayer() {
        // The stats listener is added to the collector before the player is built, so it observes
        // events from the player's first session.
        val analyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
        analyticsCollector.addListener(exoPlayerPlaybackStatsListener)

        val exoPlayer =
            ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                .setHandleAudioBecomingNoisy(true)
                .setAnalyticsCollector(analyticsCollector)
                .setMediaSourceFactory(getMediaSourceFactory(this))
                .build()

        // These callbacks read mediaLibrarySession, so they depend on the session being assigned
        // below before the player reports such events.
        exoPlayer.addAnalyticsListener(PlaybackSessionListener())

        // Created before the observer and the session because both take this callback.
        mediaSessionCallback = createLibrarySessionCallback()

        registerPlayerAdEventObserver(mediaSessionCallback)

        val sessionBuilder = MediaLibrarySession.Builder(
            this,
            exoPlayer,
            mediaSessionCallback
        )
        // A session activity is set only when the subclass returns a non-null intent.
        getSingleTopActivity()?.let(sessionBuilder::setSessionActivity)

        mediaLibrarySession = sessionBuilder.build()

        // Media controller UIs read these extras to keep the previous and next slots reserved even
        // when those actions are not available.
        mediaLibrarySession.setSessionExtras(
            bundleOf(
                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS" to true,
                "android.media.playback.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT" to true,
            )
        )
    }

    /**
     * Registered through LocalBroadcastManager, so only broadcasts sent inside this process with
     * one of the four ad event actions reach the observer, which forwards them to the session
     * callback.
     */
    private fun registerPlayerAdEventObserver(mediaSessionCallback: AudioContentMediaSessionCallback) {
        adEventObserver = PlayerAdEventObserver(mediaSessionCallback)
        val intentFilter = IntentFilter()
        intentFilter.addAction(AdTrackingEvent.AD_BREAK_STARTED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_BREAK_ENDED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_STARTED_EVENT.eventType)
        intentFilter.addAction(AdTrackingEvent.AD_ENDED_EVENT.eventType)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        localBroadcastManager.registerReceiver(adEventObserver, intentFilter)
    }

    /**
     * Player calls must happen on the player's application thread. The callback runs immediately
     * when already on that thread; otherwise it is posted and runs later, after this method
     * returns.
     */
    private fun runOnApplicationLooper(callback: () -> Unit) {
        val applicationLooper = mediaLibrarySession.player.applicationLooper

        val runOnSameThread = { callback() }
        if (Thread.currentThread() == applicationLooper.thread) {
            runOnSameThread()
        } else {
            Handler(applicationLooper).post { runOnSameThread() }
        }
    }

    /**
     * Order inside the block: stop and release the player, clear the service listener, then
     * release the session. The guard covers destruction before the session was built.
     */
    private fun releaseSessionAndPlayer() {
        if (::mediaLibrarySession.isInitialized) {
            runOnApplicationLooper {
                audioMediaLibraryServiceLogger.trace { "Release Player" }
                mediaLibrarySession.player.apply {
                    stop()
                    release()
                }
                // The qualifier makes the call go to the service's own clearListener, undoing
                // setListener from onCreate.
                this@AudioContentLibraryService.clearListener()
                mediaLibrarySession.release()
            }
        }
    }

    /**
     * Stopping keeps the player and session alive; their resources stay held until onDestroy
     * releases them.
     */
    private fun stopPlayer() {
        if (::mediaLibrarySession.isInitialized) {
            runOnApplicationLooper {
                audioMediaLibraryServiceLogger.trace { "Stop Player" }
                mediaLibrarySession.player.apply {
                    stop()
                }
            }
        }
    }

    /**
     * Guarded so destruction before registration does not try to unregister an unassigned
     * receiver.
     */
    private fun unregisterPlayerAdEventObserver() {
        if (::adEventObserver.isInitialized) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.unregisterReceiver(adEventObserver)
        }
    }

    /**
     * Called once from onCreate; the returned callback is used by both the session and the ad
     * observer.
     */
    public abstract fun createLibrarySessionCallback(): AudioContentMediaSessionCallback

    /**
     * Returning null leaves the session without a session activity.
     */
    public open fun getSingleTopActivity(): PendingIntent? = null
    public open fun getBackStackedActivity(): PendingIntent? = null

    /**
     * super.onCreate runs first, then the session and player are built, and only then is the
     * service listener installed.
     */
    public override fun onCreate() {
        super.onCreate()
        initializeSessionAndPlayer()
        setListener(MediaSessionServiceListener())
    }

    /**
     * Release may be posted to the player's looper, so it can finish after super.onDestroy
     * returns; the ad receiver is unregistered synchronously.
     */
    public override fun onDestroy() {
        releaseSessionAndPlayer()
        unregisterPlayerAdEventObserver()
        super.onDestroy()
    }

    /**
     * Removing the task only stops playback; the player and session are released later in
     * onDestroy.
     */
    public override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        audioMediaLibraryServiceLogger.trace { "On Task Removed" }
        stopPlayer()
    }

    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        super.onUpdateNotification(session, startInForegroundRequired)
    }

    /**
     * Every controller gets the same session, with no filtering here. A call before onCreate
     * builds the session would throw.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaLibrarySession
    }

    /**
     * The two info actions serve both as custom command names and as bundle keys for the
     * parcelable snapshots.
     */
    companion object {
        /**
         * Divides milliseconds into hours for the stall rate.
         */
        private const val HR_TO_MS_CONVERSION_FACTOR = 3_600_000
        /**
         * Converts the byte counts to bits in both data rate calculations.
         */
        private const val BITS_IN_BYTE = 8

        public const val PLAYER_MEDIA_CONTENT_TYPE_ACTION: String = "PLAYER_MEDIA_CONTENT_TYPE_ACTION"
        public const val PLAYER_NOTIFICATION_PROPERTIES_ACTION: String = "PLAYER_NOTIFICATION_PROPERTIES_ACTION"
        public const val STREAM_INFO_CHANGED_ACTION: String = "STREAM_INFO_CHANGED"
        public const val NETWORK_INFO_CHANGED_ACTION: String = "NETWORK_INFO_CHANGED"
    }
}

/**
 * Tag under which the service logger writes.
 */
const val AUDIO_MEDIA_LIBRARY_SERVICE_TAG = "AUDIO_MEDIA_LIBRARY_SERVICE"

/**
 * Built lazily on the first log call and then shared by every use in this file; call-site prefixes
 * are enabled.
 */
internal val audioMediaLibraryServiceLogger : Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(AUDIO_MEDIA_LIBRARY_SERVICE_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
