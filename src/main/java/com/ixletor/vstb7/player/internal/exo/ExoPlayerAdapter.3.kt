package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.os.Looper
import android.view.Surface
import android.view.View
import androidx.annotation.MainThread
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.util.EventLogger
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.internal.exo.custom.renderer.CustomRenderersFactory
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.SeekPreference

// This file shows part of the class ExoPlayerAdapter. It holds the player fields and the
// code that creates and configures the ExoPlayer, handles incremental and exact seeking,
// selects Dolby audio tracks, releases decoders and reports playback progress.
// Members used here but declared in other parts of the class:
//   private fun checkPlaybackRecovery(currentPosition: Long)
//   private fun getCurrentTimeInEpoch(): Long
//   private fun handleSeekPreference(seekPreference: SeekPreference?, player: ExoPlayer)
//   private fun playbackRecoveryEnded(playerRecovered: Boolean)
//   fun setDolbyAudioTrackVariant(ss: Array<String>, s: String? = null, list: List<String>? = null)
//   private fun shouldOverrideTrackVariant(mimeType: String): Boolean
//   private fun startMonitoringBehindLiveWindowPlayerPosition()
//   val playbackProperties: PlaybackProperties
//   fun isLive(): Boolean
//   fun seekToLiveEdge()
//   fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo)
//   fun setPreferredSubtitleLanguage(languageCode: String)
@UnstableApi
internal class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {
    // Dependencies and States
    private lateinit var adapterLogger: Logger
    private lateinit var preferredSeekParameters: SeekParameters
    private lateinit var appContext: Context

    // Analytics
    private lateinit var exoAnalyticsCollector: DefaultAnalyticsCollector
    private lateinit var exoAnalyticsListener: PlaybackStatsListener

    // TrackSelection
    private lateinit var exoTrackSelector: DefaultTrackSelector
    private lateinit var defaultPreferredAudioMimeTypes: Array<String>
    private var isPlaylistPreloadRequired = false
    private lateinit var exoLoadControl: DefaultLoadControl

    private lateinit var exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter

    private lateinit var bandwidthMeter: DefaultBandwidthMeter

    // True if a seek operation is pending completion, otherwise false.
    private var isSeekPending = false

    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null

    private lateinit var decoderConfiguration: DecoderConfiguration

    // Media source + Player
    private lateinit var exoMediaSourceFactory: DefaultMediaSourceFactory
    private var exoPlayer: ExoPlayer? = null
    private var playbackLooper: Looper? = null
    private lateinit var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl

    // Listeners
    private lateinit var exoPlayerComponentListener: ExoPlayerComponentListener

    private lateinit var listener: PlayerAdapter.Listener

    private var preferredAudioMimeTypes: Array<String>? = null
    private var preferredVideoMimeTypes: Array<String>? = null
    private var preferredSubtitleLanguage: String? = null
    private var preferredAudioLanguage: AudioLanguageInfo? = null

    private var seekPreference: SeekPreference? = null
    private var renderingView: View? = null
    private var renderingSurface: Surface? = null

    private var contentPosition = 0L

    private var isPlayerInErrorRecoveryFlow = false

    /**
     * Set by a seek request and consumed by the next seek call.
     */
    private var isIncrementalSeekForward: Boolean = false
    private var isIncrementalSeekBack: Boolean = false

    @Volatile
    private var isPlayingAd = false

    private fun maybeCreatePlayer() {
        if (exoPlayer == null) {
            // Create a player instance
            val renderersFactory = if (renderingSurface == null && renderingView == null) {
                DefaultRenderersFactory(appContext)
            } else {
                CustomRenderersFactory(appContext)
            }
            adapterLogger.trace { "Rendered = $renderersFactory" }

            // Extension renderers are used when present, ordered after the built-in ones.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            renderersFactory.setEnableDecoderFallback(decoderConfiguration.enableDecoderFallback)

            // A null value leaves the library's default for asynchronous codec queueing unchanged.
            this.playbackProperties.asyncCodecProcessing?.let {
                adapterLogger.info { "ASYNC MEDIACODEC PROCESSING $it" }
                if (it) {
                    renderersFactory.forceEnableMediaCodecAsynchronousQueueing()
                } else {
                    renderersFactory.forceDisableMediaCodecAsynchronousQueueing()
                }
            }

            adapterLogger.trace {
                "Starting playback with an initial bandwidth estimate: ${bandwidthMeter.bitrateEstimate}"
            }

            exoAnalyticsCollector.addListener(exoAnalyticsListener)
            exoAnalyticsCollector.addListener(EventLogger(exoTrackSelector))
            val exoPlayerBuilder: ExoPlayer.Builder
            if (!isPlaylistPreloadRequired) {
                exoPlayerBuilder = ExoPlayer.Builder(appContext)
                    .setMediaSourceFactory(exoMediaSourceFactory)
                    .setRenderersFactory(renderersFactory)
                    .setTrackSelector(exoTrackSelector)
                    .setLoadControl(exoLoadControl)
                    .setBandwidthMeter(bandwidthMeter)
                    .setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                    .setAnalyticsCollector(exoAnalyticsCollector).also { builder ->
                        playbackLooper?.let {
                            builder.setPlaybackLooper(it)
                        }
                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build()
                        // When handleAudioFocus is true, the player requests and reacts to audio
                        // focus itself.
                        builder.setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                        // Playback pauses when audio output becomes noisy, such as when headphones
                        // are unplugged.
                        builder.setHandleAudioBecomingNoisy(true)
                        // The builder's increments are what seekForward and seekBack use. Without
                        // them, the library defaults apply, while the clamping in
                        // maybeIncrementalSeek is skipped.
                        playbackProperties.preferredSeekForwardIncrementMs?.let {
                            builder.setSeekForwardIncrementMs(it.toLong())
                        }
                        playbackProperties.preferredSeekBackIncrementMs?.let {
                            builder.setSeekBackIncrementMs(it.toLong())
                        }
                    }
                exoPlayer = exoPlayerBuilder.build().apply {
                    adapterLogger.warn { "Exoplayer created" }
                    handleSeekPreference(seekPreference, this)
                    // Every new player starts at normal speed and pitch.
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)

                    // When autoPlayOnLoad is false, playWhenReady keeps the player's default.
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }

                    val trackSelectionParametersBuilder = this.trackSelectionParameters.buildUpon()
                    preferredAudioMimeTypes?.let {
                        trackSelectionParametersBuilder.setPreferredAudioMimeTypes(*it)
                        adapterLogger.trace { "Preferred audio MIME types: $it" }
                    }

                    this@ExoPlayerAdapter.preferredVideoMimeTypes?.let {
                        trackSelectionParametersBuilder.setPreferredVideoMimeTypes(*it)
                        adapterLogger.trace { "Preferred video MIME types: $it" }
                    }
                    trackSelectionParameters = trackSelectionParametersBuilder.build()
                }

                preferredAudioLanguage?.let(::setPreferredAudioLanguage)
            } else {
                exoPlayerBuilder = ExoPlayer.Builder(appContext)
                    .setLivePlaybackSpeedControl(livePlaybackSpeedControl)
                    .setAnalyticsCollector(exoAnalyticsCollector).also { builder ->
                        playbackLooper?.let {
                            builder.setPlaybackLooper(it)
                        }
                        val audioAttributes = AudioAttributes.Builder()
                            .setUsage(C.USAGE_MEDIA)
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .build()
                        builder.setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                        builder.setHandleAudioBecomingNoisy(true)
                        playbackProperties.preferredSeekForwardIncrementMs?.let {
                            builder.setSeekForwardIncrementMs(it.toLong())
                        }
                        playbackProperties.preferredSeekBackIncrementMs?.let {
                            builder.setSeekBackIncrementMs(it.toLong())
                        }
                    }
                // In the preload path, the builder carries only the looper, audio, speed-control
                // and analytics setup. The media source factory, renderers, track selector, load
                // control and bandwidth meter are handed over separately to the playlist adapter.
                exoPlayer = exoPlayerMediaPlaylistAdapter.buildExoPlayer(
                    bandwidthMeter = bandwidthMeter, loadControl = exoLoadControl,
                    exoMediaSourceFactory = exoMediaSourceFactory, renderersFactory = renderersFactory,
                    exoTrackSelector = exoTrackSelector, exoPlayerBuilder = exoPlayerBuilder
                )
                exoPlayer?.apply {
                    adapterLogger.warn { "Exoplayer created" }
                    handleSeekPreference(seekPreference, this)
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }
                    val trackSelectionParametersBuilder =
                        this.trackSelectionParameters.buildUpon()
                    preferredAudioMimeTypes?.let {
                        trackSelectionParametersBuilder.setPreferredAudioMimeTypes(*it)
                        adapterLogger.trace { "Preferred audio MIME types: $it" }
                    }
                    preferredVideoMimeTypes?.let {
                        trackSelectionParametersBuilder.setPreferredVideoMimeTypes(*it)
                        adapterLogger.trace { "Preferred video MIME types: $it" }
                    }
                    trackSelectionParameters = trackSelectionParametersBuilder.build()
                }
            }

            // Language preferences are applied only after trackSelectionParameters has been
            // assigned. That assignment replaces the whole parameter set built from the earlier
            // snapshot, so anything set before it would be lost.
            preferredSubtitleLanguage?.let(::setPreferredSubtitleLanguage)
            preferredAudioLanguage?.let(::setPreferredAudioLanguage)
        }

        // Runs on every call, including when a player already exists, so the listener is told
        // again each time.
        listener.onRawPlayerReady()
    }

    private fun maybeIncrementalSeek() {
        exoPlayer?.let { player ->
            if (player.isCurrentMediaItemSeekable) {
                // Marked pending before the seek is issued, so the seek-started event and
                // completion handling both see it.
                isSeekPending = true
                if (isIncrementalSeekForward) {
                    // Each flag is cleared before seeking, so one request produces exactly one
                    // incremental seek. If no increment is configured, the flag is still cleared
                    // but no seek is issued, though the seek-started event is still sent.
                    isIncrementalSeekForward = false
                    this.playbackProperties.preferredSeekForwardIncrementMs?.let { seekForwardIncrementMs ->
                        val duration = player.duration
                        val currentPosition = player.currentPosition
                        // Clamps a forward jump to the end of the item. With duration 60000,
                        // position 55000 and an increment of 10000, only 5000 remains, which is
                        // not more than 10000, so the seek goes to 60000 instead.
                        if (duration - currentPosition > seekForwardIncrementMs.toLong()) {
                            player.seekForward()
                        } else {
                            player.seekTo(duration)
                        }
                    }
                } else if (isIncrementalSeekBack) {
                    isIncrementalSeekBack = false
                    this.playbackProperties.preferredSeekBackIncrementMs?.let { seekBackIncrementMs ->
                        val currentPosition = player.currentPosition
                        // Clamps a backward jump at the start. With position 4000 and an increment
                        // of 10000, the seek goes to 0.
                        if (currentPosition > seekBackIncrementMs.toLong()) {
                            player.seekBack()
                        } else {
                            player.seekTo(0L)
                        }
                    }
                }
                // 108: seek started
                this.listener.onEvent(108)
                adapterLogger.trace { "Start seeking" }
            }
        }
    }

    private fun maybeReleaseDecoder(releaseDecoder: Boolean) {
        // With no mapped track info yet, no renderer is changed.
        exoTrackSelector.currentMappedTrackInfo?.let {
            val rendererCount = it.rendererCount
            for (index in 0 until rendererCount) {
                // The renderer index from the mapped track info is used directly against the
                // player's renderers. Only video and audio renderers are toggled, and others such
                // as text are left as they are.
                val videoRendererSelected = exoPlayer?.getRendererType(index) == C.TRACK_TYPE_VIDEO
                val audioRendererSelected = exoPlayer?.getRendererType(index) == C.TRACK_TYPE_AUDIO
                if (videoRendererSelected || audioRendererSelected) {
                    // A true value disables the renderer, which lets it release its decoder, and
                    // false enables it again. Each update builds on the current parameters, so
                    // changes to earlier renderers in this loop are kept.
                    exoTrackSelector.setParameters(
                        exoTrackSelector.buildUponParameters()
                            .setRendererDisabled(index, releaseDecoder)
                    )
                }
            }
        }
    }

    private fun maybeSeek(seekPositionMs: Long) {
        exoPlayer?.let { player ->
            val isCurrentMediaItemSeekable = player.isCurrentMediaItemSeekable
            if (isCurrentMediaItemSeekable) {
                isSeekPending = true
                // A pending incremental request takes priority, and seekPositionMs is then
                // ignored.
                if (isIncrementalSeekForward) {
                    isIncrementalSeekForward = false
                    player.seekForward()
                } else if (isIncrementalSeekBack) {
                    isIncrementalSeekBack = false
                    player.seekBack()
                } else {
                    player.seekTo(seekPositionMs)
                }
                // 108: seek started
                this.listener.onEvent(108)
                adapterLogger.trace { "Start seeking" }
            }
        }
    }

    private fun maybeSeekAfterPlaybackRecovered() {
        // Live content resumes at the live edge rather than at the last stored position. For other
        // content, contentPosition is the last value recorded by the progress notification.
        if (isLive()) {
            seekToLiveEdge()
        } else {
            seek(contentPosition)
        }
    }

    private fun maybeSeekWithSeekPreference(seekPositionMs: Long, seekPreference: SeekPreference?) {
        exoPlayer?.let {
            val newSeekParameters = toExoSeekParameters(seekPreference)
            // When the requested preference maps to the parameters already set, the seek goes
            // ahead without touching the player's seek parameters.
            if (preferredSeekParameters != newSeekParameters) {
                // Apply the requested seek parameters for this seek only
                it.setSeekParameters(newSeekParameters)
                adapterLogger.trace { "Seek Preference: $newSeekParameters" }
                maybeSeek(seekPositionMs = seekPositionMs)
                // Puts back the adapter's standing seek parameters right after the one seek is
                // issued. Without this, the per-call preference would stay in force for every
                // later seek.
                it.setSeekParameters(preferredSeekParameters)
                return
            }
            maybeSeek(seekPositionMs = seekPositionMs)
        }
    }

    private fun maybeSelectDolbyAudioTrackOnStart() {
        // Caller preferences win over the defaults. Only the first MIME type decides whether the
        // Dolby variant is forced, but the whole array is passed on.
        val audioMimeTypes = preferredAudioMimeTypes ?: defaultPreferredAudioMimeTypes
        audioMimeTypes.firstOrNull()?.let {
            if (shouldOverrideTrackVariant(it)) {
                adapterLogger.trace { "Selecting Dolby audio track with codecs: ${audioMimeTypes.toList()}" }
                setDolbyAudioTrackVariant(audioMimeTypes)
            }
        }
    }


    private fun maybeThrowError(error: Error) {
        // Any recovery in progress is closed as failed before the error is reported.
        if (isPlayerInErrorRecoveryFlow) {
            playbackRecoveryEnded(playerRecovered = false)
        }
        listener.onError(error)
    }

    @MainThread
    private fun notifyCurrentPlaybackProgress() {
        exoPlayer?.let { player ->
            val currentTimeline = player.currentTimeline
            // With an empty timeline, neither the recovery check nor the progress event runs, and
            // contentPosition keeps its previous value.
            if (currentTimeline.isEmpty) {
                /** No-content playback period **/
                adapterLogger.trace { "Timeline is empty" }
                return
            }

            checkPlaybackRecovery(player.currentPosition)

            // The flag is volatile, so reads on other threads see the value written here.
            isPlayingAd = player.isPlayingAd
            if (isPlayingAd) {
                exoPlayerIMAAdapter?.notifyCurrentAdPlaybackProgress()
            }

            // Kept so that playback can resume at this position after recovery.
            contentPosition = player.currentPosition
            val duration = player.duration
            val currentTime: Long = getCurrentTimeInEpoch()

            // 104: playback progress
            listener.onEvent(104, contentPosition, duration, currentTime)

            startMonitoringBehindLiveWindowPlayerPosition()
        }
    }
}
