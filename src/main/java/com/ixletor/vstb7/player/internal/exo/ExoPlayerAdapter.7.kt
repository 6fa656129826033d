package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.text.Cue
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.PlayerEvent
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.getVideoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@UnstableApi
class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    // ------------------------------------------------------------------------------------------
    // Properties
    // ------------------------------------------------------------------------------------------
    private lateinit var appContext: Context
    private var exoPlayer: ExoPlayer? = null
    private lateinit var listener: PlayerAdapter.Listener
    private var repeatPlaybackOnStreamEnd: Boolean = false
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter()
    private lateinit var decoderConfiguration: DecoderConfiguration
    private var thumbnailPlayer: ExoPlayer? = null
    private var thumbnailHandler: ((Bitmap) -> Unit)? = null
    private lateinit var adapterLogger: Logger
    private lateinit var exoAnalyticsListener: PlaybackStatsListener
    private var isLiveStream = false
    private lateinit var streamInformation: StreamInformation
    private lateinit var adaptedPlayerScope: CoroutineScope
    private lateinit var streamStartUpTimeData: StreamStartUpTimeData
    private var isPreferredMimeTypeSetOnPlaybackStart: Boolean = false
    private var isAppInForeground: Boolean = false
    private var exoSubtitleView: SubtitleView? = null
    private lateinit var currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo>
    private var sessionStartupMs: Long = 0L
    private lateinit var bandwidthMeter: DefaultBandwidthMeter
    private var currentBitrate: Long = 0
    private var currentBitrateStartTimestampMs: Long = 0
    /**
     * Each entry is a bitrate and the milliseconds it was in effect.
     */
    private lateinit var bitrateSwitches: MutableList<Pair<Long /* bitrate */, Long /* duration */>>
    private var isSeekPending = false
    private var streamId: String? = null
    private var isPlaybackPaused: Boolean = false
    private var drmPrepared = false
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var isPlayerInErrorRecoveryFlow: Boolean = false
    /**
     * Recovery attempts keyed by attempt index, starting at 0.
     */
    private val playerRecoveryAttempts: MutableMap<Int /* attempt index */, PlayerRecoveryAttempt> = mutableMapOf()
    private var playerRecoveryErrorCount: Int = 0
    private var playerRecoveryError: com.ixletor.vstb7.error.Error? = null
    /**
     * Volatile so reads from other threads see the latest ad state.
     */
    @Volatile
    private var isPlayingAd : Boolean = false
    
    
    // ------------------------------------------------------------------------------------------
    // PlayerAdapter implementation List
    // ------------------------------------------------------------------------------------------

    override fun getRawPlayer(): Any? = exoPlayer

    override fun getRepeatPlaybackOnStreamEnd(): Boolean = repeatPlaybackOnStreamEnd

    override fun getResizeMode(): ResizeMode {
        // Falls back to FIT when no aspect ratio layout is attached.
        return (aspectRatioFrameLayout?.resizeMode?.toPlayerResizeMode() ?: com.ixletor.vstb7.player.model.ResizeMode.FIT)
    }

    override fun getSubtitleView(): FrameLayout? = exoSubtitleView

    override fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {
        // The handler replaces any earlier one. The thumbnail player is built when the main player
        // reaches READY, so before that the seek is skipped while the handler is still stored.
        this.thumbnailHandler = thumbnailHandler
        adapterLogger.trace { "getThumbnail(positionMs: $positionMs)" }

        thumbnailPlayer?.seekTo(positionMs)
    }

    override fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false

    override fun isPlayingAd(): Boolean = isPlayingAd

    override fun isLive(): Boolean = isLiveStream

    override fun isPlayingAudioStream(): Boolean {

        exoPlayer?.let { exoPlayer ->
            
            if (!exoPlayer.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {
                return false
            }
            
            exoPlayer.currentTracks.let { currentTracks ->
                
                // If there's any video content, then this is a video stream, not an audio stream.
                if (currentTracks.containsType(C.TRACK_TYPE_VIDEO)) {
                    // Any video track makes this a video stream, even if audio is selected.
                    return false
                }
                
                currentTracks.groups.forEach { group ->
                    if (C.TRACK_TYPE_AUDIO == group.type) {
                        val isCurrentAudioTrackSelected = group.isSelected
                        val isCurrentAudioTrackSupported = group.isSupported
                        
                        // True only for an audio group that is both selected and supported; no
                        // player or no tracks command gives false.
                        if (isCurrentAudioTrackSupported && isCurrentAudioTrackSelected) {
                            return true
                        }
                    }
                }
            }
            
        }
        return false
    }

    override fun getStreamId(): String? = streamId
    override fun getStreamInfo(): StreamInformation? = streamInformation

    @MainThread
    override fun load() {
        preparePlayer()
    }

    @MainThread
    override fun pause() {
        // Runs in the adapter's scope, so the pause takes effect when the coroutine runs, not on
        // return.
        adaptedPlayerScope.launch {
            getExoPlayer()?.pause()
            setPlaybackPaused(true)
            // The decoder is released only when the app is in the background and the configuration
            // allows it; the paused flag is set first.
            if (!isAppInForeground() && decoderConfiguration.releaseDecoderOnBackground) {
                maybeReleaseDecoder(releaseDecoder = true)
            }
        }
    }


    // ------------------------------------------------------------------------------------------
    // MediaPlaylistControllable implementation
    // ------------------------------------------------------------------------------------------

    override fun hasNextMediaPlaylistItem(): Boolean = exoPlayerMediaPlaylistAdapter.hasNextMediaPlaylistItem()

    override fun hasPreviousMediaPlaylistItem(): Boolean = exoPlayerMediaPlaylistAdapter.hasPreviousMediaPlaylistItem()

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        exoPlayerMediaPlaylistAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }


    // ------------------------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------------------------

    internal fun getStreamInformation(): StreamInformation = streamInformation

    fun getStreamStartUpTimeData(): StreamStartUpTimeData = streamStartUpTimeData

    /**
     * Returns -1 when there is no player.
     */
    internal fun getVideoFrameProcessingOffsetAverage(): Long =
        exoPlayer?.getVideoFrameProcessingOffsetAverage() ?: -1L

    internal fun isAppInForeground() = isAppInForeground

    internal fun isPlaybackPaused() = isPlaybackPaused


    // ------------------------------------------------------------------------------------------
    // Listener Handlers
    // ------------------------------------------------------------------------------------------
    
    internal fun handleExoPlaybackStateChanged(playbackState: Int) {
        adapterLogger.trace { "handleExoPlaybackStateChanged(playbackState: $playbackState)" }

        when (playbackState) {
            Player.STATE_READY -> {
                // The DRM session is prepared only on the first READY state, not on later ones.
                if (!drmPrepared) {
                    drmPrepared = true
                    prepareDrmSession()
                }
                exoPlayer?.videoFormat?.let {
                    streamInformation = streamInformation.copy(
                        videoResolution = VideoResolution(
                            it.width,
                            it.height
                        )
                    )
                }

                maybeBuildAndPrepareThumbnailPlayer()
                listener.onEvent(102)

                // Event 109 is sent once, on the first READY after a seek.
                if (isSeekPending) {
                    isSeekPending = false
                    listener.onEvent(109)
                }

                notifyRendererStarted()
            }

            Player.STATE_BUFFERING -> {
                listener.onEvent(106)
                // The timeout is watched only when a preferred buffer timeout is configured.
                getPlaybackProperties().preferredBufferTimeoutMs?.let {
                    startWatchingBufferTimeout(it.toLong())
                }
            }

            Player.STATE_ENDED -> {
                listener.onEvent(105)
            }

            Player.STATE_IDLE -> {
                // IDLE during error recovery sends no event 101, so listeners are not told of a
                // stop while recovery runs.
                if (isPlayerInErrorRecoveryFlow) {
                    // The idle state is expected while recovering from an error.
                    adapterLogger.trace { "Player is idle during error recovery" }
                } else {
                    listener.onEvent(101)
                }
            }

        }

        // Here the buffering state before seek is still pending
        if (playbackState != Player.STATE_BUFFERING) {
            listener.onEvent(107)
            stopWatchingBufferTimeout()
        }
    }

    internal fun handleMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoPlayerMediaPlaylistAdapter.handleMediaItemTransition(mediaItem, reason)
    }

    internal fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        val sessionDuration = playbackStats.totalPlayTimeMs.toDouble()
        val sessionDurationHours = sessionDuration / 3600000
        currentBitrate = bandwidthMeter.bitrateEstimate
        val currentTimestamp = SystemClock.elapsedRealtime()
        // The closing segment uses the bandwidth meter's current estimate and runs from the last
        // switch until now, so the whole session is counted before averaging.
        bitrateSwitches.add(currentBitrate to (currentTimestamp - currentBitrateStartTimestampMs))
        var averageBitrate = 0.0
        for (pair in bitrateSwitches) {
            // Time-weighted average: each bitrate is weighted by its share of total play time. For
            // example, 2000 for 30000 ms and 4000 for 30000 ms over a 60000 ms session gives 1000
            // + 2000 = 3000.
            averageBitrate += pair.second.toDouble() / sessionDuration * pair.first.toDouble()
        }
        var rebufferCount = 0.0
        var rebufferRatio = 0.0
        // With no rebuffers, both ratio and per-hour count stay 0.
        if (playbackStats.totalRebufferCount > 0) {
            rebufferRatio = playbackStats.totalRebufferTimeMs.toDouble() / sessionDuration
            // Rebuffers per hour: 3 rebuffers in 1800000 ms (0.5 h) gives 6.
            rebufferCount = playbackStats.totalRebufferCount.toDouble() / sessionDurationHours
        }
        // The per-hour and ratio values come from this session's stats, while the totals below
        // come from the combined stats across sessions.
        val information = streamInformation.copy(
            sessionStartupMs = sessionStartupMs,
            averageBitrate = averageBitrate,
            rebuffersPerHour = rebufferCount,
            rebufferRatio = rebufferRatio,
            totalRebufferTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalRebufferTimeMs,
            totalRebufferCount = exoAnalyticsListener.combinedPlaybackStats.totalRebufferCount,
            videoFrameProcessingOffsetAverage = exoPlayer?.getVideoFrameProcessingOffsetAverage() ?: -1L,
            droppedToKeyframeCount = exoPlayer?.getDroppedToKeyframeCount() ?: -1,
            totalPlayTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPlayTimeMs,
            totalPausedTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalPausedTimeMs,
            totalWaitTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalWaitTimeMs,
            totalSeekTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalSeekTimeMs,
            
        )
        listener.onAuxiliaryEvent(
            206,
            information
        )
        PlaybackSessionStats().getUpdatedStreamInfo(streamInformation)
        // The stored info is replaced only after listeners get event 206, so a listener that reads
        // getStreamInfo() during the event still sees the previous values.
        streamInformation = information
    }

    internal fun handleExoPlayerError(exception: ExoPlaybackException) {
        val error = exception.toError(appContext)
        if (continueRecovery(exception, error)) {
            // Attempts are keyed by the count of earlier attempts, so the third error creates
            // index 2 and stamps the end time of index 1.
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlayerRecoveryAttempt()
            (playerRecoveryErrorCount - 1).takeIf { it >= 0 }?.let { previousAttempt ->
                playerRecoveryAttempts[previousAttempt]?.endTimeMs = SystemClock.elapsedRealtime()
            }
            playerRecoveryErrorCount += 1
            playerRecoveryError = error
            playbackRecoveryStarted()
            return
        }
        
        // When recovery does not continue, the error goes on to maybeThrowError and no attempt is
        // recorded.
        maybeThrowError(error)
    }

    internal fun handleActiveTrackChanged(newlySelectedTrackVariantInfo: TrackVariantInfo) {
        currentPlayingTracks[newlySelectedTrackVariantInfo.type] = newlySelectedTrackVariantInfo
    }

    internal fun handleCuePoints(adCuePoints: List<Long>) {
        listener.onAuxiliaryEvent(209, adCuePoints)
    }

    internal fun handleSeekProcessed() {
        adapterLogger.trace { "handleSeekProcessed()" }
    }

    internal fun handleSuppressionReasonChanged(reason: Int) {
        when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                adapterLogger.info { "Playback suppression removed" }
                // The play event is sent only when the player is actually playing and READY once
                // suppression lifts.
                exoPlayer?.let { player ->
                    if (player.isPlaying && player.playbackState == Player.STATE_READY) {
                        (listener as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Play)
                        listener.onEvent(103)
                    }
                }
            }

            // Suppression reasons other than these two are ignored.
            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                adapterLogger.info { "Playback suppressed due to transient audio focus loss" }
                (listener as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
            }
        }
    }

    internal fun handleVideoBitrateChanged(bitrate: Long) {
        // While no bitrate is tracked yet, changes are ignored and no segment is recorded.
        if (currentBitrate == 0L) {
            return
        }
        val currentTimestamp = SystemClock.elapsedRealtime()
        // Close the segment for the outgoing bitrate with its duration before switching to the new
        // one.
        bitrateSwitches.add(currentBitrate to (currentTimestamp - currentBitrateStartTimestampMs))
        currentBitrate = bitrate
        currentBitrateStartTimestampMs = currentTimestamp
    }

    internal fun onCues(cues: List<Cue>) {
        adapterLogger.trace { "onCues(subtitleView: ${this@ExoPlayerAdapter.exoSubtitleView})" }

        if (shouldOverrideCues(cues)) {
            // Overridden cues keep their content and styling but have line and position reset to
            // DIMEN_UNSET, so the subtitle view uses its default placement.
            exoSubtitleView?.setCues(
                cues.map { originalCue ->
                    Cue.Builder().apply {
                        setLine(Cue.DIMEN_UNSET, originalCue.verticalType)
                        setPosition(Cue.DIMEN_UNSET)
                        setBitmapHeight(originalCue.bitmapHeight)
                        setLineAnchor(originalCue.lineAnchor)
                        setMultiRowAlignment(originalCue.multiRowAlignment)
                        setTextSize(originalCue.textSize, originalCue.textSizeType)
                        setPositionAnchor(originalCue.positionAnchor)
                        setShearDegrees(originalCue.shearDegrees)
                        setSize(originalCue.size)
                        setTextAlignment(originalCue.textAlignment)
                        setVerticalType(originalCue.verticalType)
                        originalCue.bitmap?.let { setBitmap(it) }
                        originalCue.text?.let { setText(it) }
                    }.build()
                }.toList()
            )
        } else {
            exoSubtitleView?.setCues(cues)
        }
    }

    /**
     * Selects the preferred audio track once, when tracks first change after playback start.
     */
    internal fun onTracksChanged() {
        adapterLogger.trace { "onTracksChanged()" }

        // The preferred audio track is selected only once, on playback start.
        if (!isPreferredMimeTypeSetOnPlaybackStart) {
            adapterLogger.trace { "Selecting the preferred audio track on playback start" }

            maybeSelectDolbyAudioTrackOnStart()
            isPreferredMimeTypeSetOnPlaybackStart = true
        }
    }

}
