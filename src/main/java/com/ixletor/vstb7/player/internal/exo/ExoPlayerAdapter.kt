/*
 * Adapts a Media3 ExoPlayer to the PlayerAdapter and MediaPlaylistControllable contracts. The
 * constructor only assembles collaborators. The player itself is created lazily by load(), which
 * attaches a rendering view or surface and an optional media session, hands over either a composed
 * media source or the playlist adapter, and then prepares. Player callbacks arrive through
 * ExoPlayerListener and ExoPlayerComponentListener, and the internal handle* methods turn them
 * into numeric events on listener. A self-reposting runnable on the main handler reports progress
 * once a second. Most public calls launch on a main-dispatcher scope, and dispose() tears
 * everything down asynchronously and nulls exoPlayer.
 */
package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.media3.common.AdViewProvider
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider
import androidx.media3.exoplayer.image.ImageOutput
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.getLatestWindow
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.info.playback.VideoResolution
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.PlaybackSessionStats
import com.ixletor.vstb7.player.internal.PlayerEvent
import com.ixletor.vstb7.player.internal.exo.analytics.ExoPlaybackStatsListener
import com.ixletor.vstb7.player.internal.exo.custom.renderer.CustomRenderersFactory
import com.ixletor.vstb7.player.internal.exo.error.isRecoverable
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager as buildExoDRMSessionManager
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.createDataSource
import com.ixletor.vstb7.player.internal.exo.util.createHttpDataSourceFactory
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.getVideoFrameProcessingOffsetAverage
import com.ixletor.vstb7.player.internal.exo.util.matchesRoleFilter
import com.ixletor.vstb7.player.internal.exo.util.playbackActionToPlayerCommand
import com.ixletor.vstb7.player.internal.exo.util.toExoSeekParameters
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.isPlayerInLivePlaybackMode
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.TrackVariantInfo.Companion.NONE
import com.ixletor.vstb7.player.model.TrackVariantInfo.Companion.UNKNOWN
import com.ixletor.vstb7.player.playbackError
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.util.deviceType
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.Triple
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * ExoPlayer based [PlayerAdapter]. The constructor wires up the player's collaborators,
 * listeners, track selection, load control and image output.
 * Playlist calls go to ExoPlayerMediaPlaylistAdapter and ad calls to the IMA adapter. Player
 * calls do nothing while exoPlayer is null.
 */
@UnstableApi
@Suppress("TooManyFunctions")
class ExoPlayerAdapter(
        private val playbackLooper: Looper?,
        internal val contentURL: String,
        private val mediaType: MediaType,
        private val licenseURL: String?,
        private val drmScheme: DRMScheme,
        private val downloadID: String,
        internal val appContext: Context,
        private val userAgent: String?,
        override var playbackProperties: PlaybackProperties,
        internal val listener: PlayerAdapter.Listener,
        private val networkStack: NetworkStack,
        private val mediaMetadata: MediaMetadata?,
        private val preferredAudioMimeTypes: Array<String>?,
        private val preferredVideoMimeTypes: Array<String>?,
        private val preferredSubtitleLanguage: String?,
        private val preferredAudioLanguage: AudioLanguageInfo?,
        private val seekPreference: SeekPreference?,
        private val renderingView: View?,
        private val renderingSurface: Surface?,
        customHeaders: Map<String, String>?,
        override var repeatPlaybackOnStreamEnd: Boolean,
        private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
        private val decoderConfiguration: DecoderConfiguration,
        internal val adapterLogger: Logger,
        private val excludeMediaSession: Boolean,
        private val preloadConfiguration: PlaylistPreloadConfiguration?
) : PlayerAdapter, MediaPlaylistControllable {

    /**
     * Timing of one error-recovery attempt, measured on the elapsedRealtime clock. startTimeMs is
     * fixed at construction. endTimeMs stays null until the next attempt starts or the recovery
     * flow ends. playbackRecoveryEnded reports each attempt as end minus start, for example 12500
     * - 10000 = 2500 ms.
     */
    data class PlayerRecoveryAttempt(
        val startTimeMs: Long = SystemClock.elapsedRealtime(),
        var endTimeMs: Long? = null,
    )

    /**
     * Number of recovery attempts in the current flow, which also serves as the map key of the
     * next attempt. continueRecovery stops retrying once this reaches
     * preferredMaxPlaybackRecoveryRetryCount, and playbackRecoveryEnded puts it back to 0.
     */
    private var playerRecoveryErrorCount: Int = 0
    /**
     * Error that triggered the current recovery flow, overwritten on each retry.
     * playbackRecoveryEnded reports it as Success or Failure, and resetPlayerRecoveryState clears
     * it.
     */
    private var playerRecoveryError: Error? = null
    /**
     * True from playbackRecoveryStarted until playbackRecoveryEnded. While it is set, STATE_IDLE
     * is not reported as event 101 and progress ticks check whether playback resumed. A
     * non-recoverable error arriving in this state closes the flow as failed before the error is
     * passed on.
     */
    private var isPlayerInErrorRecoveryFlow: Boolean = false

    // Adapter attributes
    /** Determine whether seek is pending or not */
    private var isSeekPending = false
    /** Determine whether live stream or not */
    private var isLiveStream = false
    /** Determine whether player is paused or not */
    private var isPlaybackPaused = false
    @Volatile
    override var isPlayingAd = false
    /**
     * Second ExoPlayer used only to decode image tracks for thumbnails. It is built on the first
     * READY of a static DASH manifest that has an image adaptation set. It is released either by
     * imageOutput.onDisabled or by releasePlayer, after which the next READY may build it again.
     */
    private var thumbnailPlayer: ExoPlayer? = null
    /** Receives the thumbnails produced by [imageOutput] */
    internal var thumbnailHandler: ((Bitmap) -> Unit)? = null

    /** Contains the stream id */
    override var streamId: String? = null

    /**
     * seek() stores the requested position here, instead of seeking, while the player reports that
     * an ad is playing.
     */
    private var deferredSeekPositionMs = 0L
    /**
     * Position sampled on the previous progress tick. checkPlaybackRecovery compares the new
     * position against it before it is overwritten, and recovery of VOD content seeks back to it.
     */
    private var contentPosition = 0L
    /**
     * Bitrate of the open time-weighted segment. A value of 0 means no segment has been opened
     * yet, which is what handleVideoBitrateChanged tests for.
     */
    private var currentBitrate = 0L
    /**
     * elapsedRealtime at which the open bitrate segment began; segment durations are measured from
     * it.
     */
    private var currentBitrateStartTimestampMs = 0L
    /**
     * Started on each entry into STATE_BUFFERING when preferredBufferTimeoutMs is set. It is
     * cancelled when any other state arrives or when the player is released.
     */
    internal var bufferTimeoutWatch: CountDownTimer? = null

    /** Contains the DefaultLoadControl used to build exo player */
    private var exoLoadControl: DefaultLoadControl

    // DRM attributes
    /** Default instance of DefaultDrmSessionManager for DRM support */
    private var drmSessionManager: DefaultDrmSessionManager? = null
    /**
     * Handed to createDataSource for every content source; its retry count comes from
     * preferredMinLoadableRetryCount.
     */
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy

    // ExoPlayer instances and listeners
    /** Instance of ExoPlayer used to play media */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Added to the player in preparePlayer rather than at creation, and removed again in
     * releasePlayer.
     */
    private val exoPlayerListener: ExoPlayerListener
    /**
     * Serves as player listener, analytics listener, SurfaceHolder callback, TextureView listener
     * and media-source event listener, so surface and load events all reach the adapter through
     * one object.
     */
    private val exoPlayerComponentListener: ExoPlayerComponentListener
    /**
     * Self-reposting runnable; startPlaybackProgressNotifier posts it on exoUIHandler and
     * stopPlaybackProgressNotifier removes it.
     */
    private val playbackProgressNotifier: Runnable

    /**
     * Baseline seek parameters, set when the player is created. maybeSeekWithSeekPreference swaps
     * in other parameters for a single seek and then restores this value.
     */
    private var preferredSeekParameters: SeekParameters = SeekParameters.DEFAULT

    /**
     * Passed to the player builder so analytics events reach exoAnalyticsListener and the
     * EventLogger; it is released together with the player.
     */
    private val exoAnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)

    /**
     * PlaybackStatsListener with keepHistory false, so only aggregated stats are kept. Finished
     * sessions go to ExoPlaybackStatsListener, and playbackStats and handlePlaybackStatsReady read
     * the current and combined stats.
     */
    private val exoAnalyticsListener =
        PlaybackStatsListener(false, ExoPlaybackStatsListener(this, adapterLogger))

    /**
     * Immutable snapshot, replaced through copy() whenever resolution, startup data or session
     * stats change; the progress notifier reports it as event 206.
     */
    internal var streamInformation = StreamInformation()

    // Views and Renderring objects
    private var exoRenderingFrame: FrameLayout? = null
    /**
     * Created in prepareRenderingViewFor and registered with exoCaptionSettingsSelector; onCues
     * feeds it cues and subtitleView exposes it.
     */
    private var exoSubtitleView: SubtitleView? = null
    /**
     * Inner layout found inside the inflated frame. It holds the video view at index 0 and applies
     * the resize mode.
     */
    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    /**
     * Either a SurfaceView the adapter creates or the view the application supplied;
     * disposeRenderingView detaches its callbacks and drops it.
     */
    internal var exoRenderingView: View? = null
    /**
     * Set only when the application supplied a Surface; unsetVideoSurface and disposeRenderingView
     * clear it.
     */
    private var exoRenderingSurface: Surface? = null
    /**
     * Used only as the parent for inflation with attachToRoot false, so the inflated frame gets
     * layout params from it without being added to it.
     */
    internal var exoRenderingFrameParent: FrameLayout = FrameLayout(appContext)
    /**
     * When non-null, copied onto aspectRatioFrameLayout during prepareRenderingViewFor.
     */
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    /**
     * Replaced by updateStreamStartUpTimeData, which also copies the new data into
     * streamInformation.
     */
    internal var streamStartUpTimeData = StreamStartUpTimeData()
    private var exoCaptionSettingsSelector = ExoCaptionSettingsSelector()
    /**
     * Toggled through setAppInForeground. pause() releases decoders only while this is false and
     * releaseDecoderOnBackground is on.
     */
    private var isAppInForeground = true
    /**
     * One-shot gate for the audio selection made in onTracksChanged.
     */
    private var isPreferredMimeTypeSetOnPlaybackStart: Boolean = false
    /**
     * Last known track per non-text type, filled by setTrackSelectionOverride and
     * handleActiveTrackChanged. activeTrackVariant answers UNKNOWN for a type absent from this
     * map, while TEXT is read from the player's current tracks instead.
     */
    private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo> = mutableMapOf()
    /**
     * Taken at the start of preparePlayer; notifyRendererStarted measures the start-up time from
     * it.
     */
    private var sessionLoadStartTimestampMs: Long = 0L
    /**
     * Set synchronously by seekForward and seekBack before their coroutines run. Whichever of
     * maybeIncrementalSeek or maybeSeek runs next on a seekable item clears it.
     */
    private var isIncrementalSeekForward: Boolean = false
    private var isIncrementalSeekBack: Boolean = false
    /**
     * Stays -1 until the first rendered start; this sentinel makes notifyRendererStarted record
     * the start-up time only once.
     */
    private var sessionStartupMs: Long = -1L

    /**
     * Source last handed to the player in preparePlayer, with ads composed around the content when
     * an ads loader exists.
     */
    private var mediaSource: MediaSource? = null

    // Service and listener classes objects
    internal val exoUIHandler: Handler
    internal val adaptedPlayerScope: CoroutineScope

    private var httpDataSourceFactory: HttpDataSource.Factory
    /**
     * -1 means unset; any value of 0 or more makes shouldOverrideCues rewrite every cue.
     */
    private var subtitleBottomMarginPosition: Int = -1
    /**
     * Created once, in notifyCurrentPlaybackType, when the monitoring preconditions hold; it holds
     * the player only weakly.
     */
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null
    private var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl
    /**
     * Fallback used when no preferred audio MIME types were given; only its first entry decides
     * whether a track is selected by override at start.
     */
    private val defaultPreferredAudioMimeTypes = arrayOf("audio/eac3-joc", "audio/eac3")
    /**
     * Passed to composeAdsMediaSource in preparePlayer, so it takes effect only if it is attached
     * before load().
     */
    private var adsViewProvider: AdViewProvider? = null
    /**
     * Set by setAdsContext. While it is null, preparePlayer uses the plain content source and ad
     * calls do nothing.
     */
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    /**
     * Built in init with the shared data-source factory and DRM provider, and handed to whichever
     * path creates the player.
     */
    internal var exoMediaSourceFactory: DefaultMediaSourceFactory
    /**
     * Shared with the player builder; handlePlaybackStatsReady reads its bitrateEstimate when
     * closing the last bitrate segment.
     */
    internal val bandwidthMeter: DefaultBandwidthMeter
    /**
     * Adaptive selector built in init with tunneling and bitrate bounds; its mapped track info
     * backs the track-listing and override methods.
     */
    private val exoTrackSelector: DefaultTrackSelector
    /**
     * Set in init when the playlist adapter already has items; preparePlayer then hands the player
     * to that adapter instead of building a single source.
     */
    private var isHandlingPlaylist: Boolean = false
    private var isPlaylistPreloadRequired: Boolean = false
    /**
     * Timeline window snapshot that handleLiveResume uses to decide whether a paused live stream
     * must jump back into range.
     */
    internal var latestWindow: Timeline.Window? = null
    /**
     * Makes prepareDrmSession run only once per READY cycle; releaseDrmSession resets it.
     */
    private var drmPrepared = false
    /**
     * Receives decoded images from thumbnailPlayer. It is built in init, so it exists before any
     * thumbnail player is prepared.
     */
    private val imageOutput: ImageOutput
    /**
     * Closed bitrate segments stored as (bitrate, duration in ms); the list is cleared each time
     * handlePlaybackStatsReady folds them into an average.
     */
    private var bitrateSwitches: MutableList<Pair<Long /* bitrate */, Long /* duration */>> = mutableListOf()
    /**
     * Attempts of the current recovery flow, keyed from 0 upward by playerRecoveryErrorCount;
     * resetPlayerRecoveryState empties it.
     */
    private val playerRecoveryAttempts: MutableMap<Int /* attempt index */, PlayerRecoveryAttempt> = mutableMapOf()
    /**
     * Maps an Error's componentErrorCode to the string code that
     * playbackProperties.recoverablePlayerErrors must contain for continueRecovery to retry. Codes
     * not in this map never retry.
     */
    private val recoverablePlayerErrors = mapOf(
        520 to "400208",
        525 to "40020D",
        526 to "40020E",
        527 to "40020F"
    )

    /**
     * The builders run in dependency order: the HTTP factory must exist before the DRM provider
     * and data-source factory, and the track-selection factory before the track selector.
     */
    init {
        // setTargetBufferBytes(-1) lets Media3 derive the byte target from the selected tracks.
        // With prioritizeTimeOverSizeThresholds false, reaching the byte target can stop loading
        // before the minimum buffer duration is reached.
        exoLoadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(
                playbackProperties.preferredMinBufferDurationMs,
                playbackProperties.preferredMaxBufferDurationMs,
                playbackProperties.preferredInitialBufferDurationMs,
                playbackProperties.preferredBufferDurationAfterRebufferMs
            )
            .setBackBuffer(
                playbackProperties.preferredBackBufferDurationMs,
                playbackProperties.preferredRetainBackBufferFromKeyframe
            )
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        // The retry count applies to every loadable of the content source built by
        // buildMediaSource.
        loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(
            playbackProperties.preferredMinLoadableRetryCount)
        // Main-looper handler used for view work and for the progress runnable.
        exoUIHandler = Handler(Looper.getMainLooper())
        // Main-dispatcher scope through which most public calls reach the player; the
        // SupervisorJob keeps one failed coroutine from cancelling the others.
        adaptedPlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        exoPlayerListener = ExoPlayerListener(this, adapterLogger, listener)
        exoPlayerComponentListener = ExoPlayerComponentListener(this, adapterLogger, listener)
        // Ticks once per second (1000 ms).
        playbackProgressNotifier = ExoProgressNotifier(
            exoUIHandler, this, TimeUnit.SECONDS.toMillis(1L))
        // One HTTP factory carries timeouts, user agent and custom headers for both license
        // requests and media loads.
        httpDataSourceFactory = createHttpDataSourceFactory(
            appContext,
            networkStack,
            playbackProperties.preferredConnectTimeoutMs,
            playbackProperties.preferredReadTimeoutMs,
            userAgent,
            customHeaders)
        // Bounds the live catch-up speed and widens the target offset after each live rebuffer.
        livePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMaxPlaybackSpeed(playbackProperties.preferredFallbackMaxPlaybackSpeed)
            .setFallbackMinPlaybackSpeed(playbackProperties.preferredFallbackMinPlaybackSpeed)
            .setTargetLiveOffsetIncrementOnRebufferMs(
                playbackProperties.preferredTargetLiveOffsetIncrementOnRebufferMs)
            .build()

        val defaultDrmSessionManagerProvider: DefaultDrmSessionManagerProvider =
            DefaultDrmSessionManagerProvider()
        defaultDrmSessionManagerProvider.setDrmHttpDataSourceFactory(httpDataSourceFactory)
        // DefaultDataSource routes non-HTTP URIs to local sources and HTTP ones to the shared
        // factory.
        val dataSourceFactory: DefaultDataSource.Factory =
            DefaultDataSource.Factory(appContext, httpDataSourceFactory)
        exoMediaSourceFactory =
            DefaultMediaSourceFactory(appContext)
                .setDataSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider(defaultDrmSessionManagerProvider)

        val bandwidthBuilder = DefaultBandwidthMeter.Builder(appContext)
        // Without a configured estimate, the meter keeps Media3's own initial estimate.
        playbackProperties.preferredInitialNetworkBandwidth?.let {
            bandwidthBuilder.setInitialBitrateEstimate(it.toLong())
        }
        bandwidthMeter = bandwidthBuilder.build()

        // Defaults apply when a property is null: 10000 ms before raising quality, at most 25000
        // ms before lowering it, 25000 ms retained after discard, a bandwidth fraction of 0.7 and
        // a live-edge fraction of 0.75. With a fraction of 0.7, an estimate of 5,000,000 bps lets
        // tracks of roughly 3,500,000 bps be chosen.
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(
            playbackProperties.preferredMinDurationForQualityIncreaseMs
                ?: 10000,
            playbackProperties.preferredMaxDurationForQualityDecreaseMs
                ?: 25000,
            playbackProperties.preferredMinDurationToRetainAfterDiscardMs
                ?: 25000,
            playbackProperties.preferredBandwidthFraction
                ?: 0.7f,
            playbackProperties.preferredBufferedFractionToLiveEdgeForQualityIncrease
                ?: 0.75f,
            Clock.DEFAULT)

        adapterLogger.info { "Creating ExoPlayerAdapter with $playbackProperties" }

        // Tunneling and bitrate bounds are set on the selector here. The player reads its
        // parameters from the selector, so later buildUpon calls keep them.
        val trackSelectionParametersBuilder =
            DefaultTrackSelector.Parameters.Builder()
                .setTunnelingEnabled(playbackProperties.tunnelingMode)
        // Bitrates are narrowed to Int because the Media3 setters take Int values.
        playbackProperties.preferredMaxBitrate?.let { trackSelectionParametersBuilder.setMaxVideoBitrate(it.toInt()) }
        playbackProperties.preferredMinBitrate?.let { trackSelectionParametersBuilder.setMinVideoBitrate(it.toInt()) }
        exoTrackSelector = DefaultTrackSelector(appContext, trackSelectionFactory)
        exoTrackSelector.parameters = trackSelectionParametersBuilder.build()

        // Playlist mode is decided once, here; this flag is not set anywhere else in the class.
        if (exoPlayerMediaPlaylistAdapter.mediaPlaylistItems != null) {
            isHandlingPlaylist = true
        }

        // This flag also decides which of the two builder paths maybeCreatePlayer takes.
        if (exoPlayerMediaPlaylistAdapter.preloadConfiguration != null) {
            isPlaylistPreloadRequired = true
        }

        // Both callbacks hop onto adaptedPlayerScope, so the thumbnail handler runs, and
        // thumbnailPlayer changes, on the main dispatcher.
        imageOutput = object : ImageOutput {
            // Every image goes to the handler last stored by getThumbnail; presentationTimeUs is
            // not used.
            override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) {
                adaptedPlayerScope.launch {
                    thumbnailHandler?.invoke(bitmap)
                }
            }

            // Releasing and nulling the thumbnail player lets the next READY build a fresh one.
            override fun onDisabled() {
                adaptedPlayerScope.launch {
                    thumbnailPlayer?.release()
                    thumbnailPlayer = null
                }
            }
        }
    }

    /**
     * The selector favours image tracks over video, so this player decodes thumbnails rather than
     * video frames.
     */
    private fun buildThumbnailPlayer() {
        val exoBuilder = ExoPlayer.Builder(appContext)
        val trackSelector = DefaultTrackSelector(appContext)
        trackSelector.setParameters(trackSelector.buildUponParameters().setPrioritizeImageOverVideoEnabled(true).build())
        thumbnailPlayer = exoBuilder.setTrackSelector(trackSelector).build()
    }

    /**
     * Monitoring needs the configuration flag, the adapter's live flag and a dynamic current item,
     * all at once.
     */
    private fun checkLiveStreamMonitoringPreconditions(): Boolean {
        return playbackProperties.monitorLiveStream && isLive && exoPlayer != null && exoPlayer!!.isCurrentMediaItemDynamic
    }

    /**
     * Ends recovery as successful when the player is READY and the position differs from the
     * previous tick. It is called before contentPosition is updated. For example, a previous 30000
     * and a current 31000 while READY end the flow, while an unchanged 30000 keeps it waiting.
     */
    private fun checkPlaybackRecovery(currentPosition: Long) {
        val isMonotonicallyIncreasing = contentPosition != currentPosition

        if (isPlayerInErrorRecoveryFlow && isMonotonicallyIncreasing && exoPlayer?.playbackState == Player.STATE_READY) {
            playbackRecoveryEnded(true)
        }
    }

    /**
     * Clears all manual track selection overrides for a given [TrackVariantInfo.Type].
     *
     * This method updates the player's track selection parameters for the specified
     * track type, removing any user-applied overrides and allowing the player to
     * revert to its automatic selection logic.
     */
    private fun clearTrackSelectionOverrides(type : TrackVariantInfo.Type) {
        // Clears the overrides for one track type and also sets selectUndeterminedTextLanguage
        // back to false, whatever the type; does nothing without a player.
        exoPlayer?.let { player ->
            player.trackSelectionParameters =
                player.trackSelectionParameters.buildUpon()
                    .setSelectUndeterminedTextLanguage(false)
                    .clearOverridesOfType(type.toExoTrackType())
                    .build()
        }
    }

    /**
     * All four conditions must hold. For example, componentErrorCode 525 maps to its string code,
     * which must appear in the configured list, and the exception must count as recoverable. With
     * a maximum of 3, errors arriving at counts 0, 1 and 2 retry, and the next error is passed on.
     */
    private fun continueRecovery(exception: PlaybackException, error: Error): Boolean {
        return playbackProperties.recoverablePlayerErrors.isNotEmpty() && playbackProperties.recoverablePlayerErrors.contains(
            recoverablePlayerErrors[error.componentErrorCode]
        ) && exception.isRecoverable(error) && playerRecoveryErrorCount < playbackProperties.preferredMaxPlaybackRecoveryRetryCount
    }

    /**
     * Does nothing when excludeMediaSession is set. The session is built inside a coroutine and
     * only when none exists yet, so repeated prepares keep the first session; its id carries the
     * current wall-clock millis.
     */
    @MainThread
    private fun createMediaSession(player: ExoPlayer) {
        if (excludeMediaSession) {
            adapterLogger.trace { "MediaSession instance is not created based on player's configuration" }
            return
        }

        adaptedPlayerScope.launch {
            if(mediaSession == null) {
                val unqiueMediaSessionId = "EXO_ADAPTER_MEDIA_SESSION:${System.currentTimeMillis()}"
                mediaSession = MediaSession.Builder(appContext, player)
                    .setId(unqiueMediaSessionId)
                    .setCallback(ExoPlayerAdapterMediaSessionCallback(this@ExoPlayerAdapter))
                    .build()
                // Tells the listener whether any media-session playback actions are configured.
                exoPlayerListener.supportMediaSessionPlaybackActions = playbackProperties.mediaSessionPlaybackActions.isNotEmpty()
            }
        }
    }

    /**
     * Posted to the UI handler because it touches views. The order is: take the view out of the
     * frame, detach the surface callback or texture listener, clear an app surface from the
     * player, then drop the frame.
     */
    private fun disposeRenderingView() {
        exoUIHandler.post {
            exoRenderingFrame?.let { frame ->
                frame.removeView(exoRenderingView)
            }
            exoRenderingView?.let {
                if (it is SurfaceView) {
                    it.holder.removeCallback(exoPlayerComponentListener)
                } else if(it is TextureView) {
                    it.surfaceTextureListener = null
                }
                exoRenderingView = null
            }

            exoRenderingSurface?.let { surf ->
                exoPlayer?.clearVideoSurface(surf)
                exoRenderingSurface = null
            }

            exoRenderingFrame = null
        }
    }

    /**
     * Gives the epoch time of the current position, for live dynamic items only. The result is the
     * window's current unix time minus the live offset, for example T − 8000 for an 8000 ms
     * offset, or T itself when the offset is unset. Any other item, or no player, gives
     * TIME_UNSET.
     */
    private fun getCurrentTimeInEpoch(): Long {

        exoPlayer?.let { exo ->
            val window = Timeline.Window()
            exo.currentTimeline.getWindow(
                exo.currentMediaItemIndex,
                window
            )
            if (isInLiveOrRestartMode()) {
                val currentLiveOffset = exo.currentLiveOffset
                if (currentLiveOffset != C.TIME_UNSET) { return window.currentUnixTimeMs - currentLiveOffset }
                return window.currentUnixTimeMs
            }
        }

        return C.TIME_UNSET
    }

    /**
     * Built custom Player commands based on configured playback actions to support in playback session
     *
     * @param[playbackActions] Refers to the list of actions that will be supported by player
     */
     fun getSupportedPlayerCommands(playbackActions: Array<Long>): Player.Commands {
        // Each action is converted on its own; unknown ones are logged and skipped, so an empty
        // array gives an empty command set.
        val supportedPlayerCommands = Player.Commands.Builder()
        playbackActions.forEach { action ->
            val playerCommand = action.playbackActionToPlayerCommand()
            if(playerCommand != Player.COMMAND_INVALID) {
                supportedPlayerCommands.add(playerCommand)
            } else {
                adapterLogger.error { "Action $action is not supported by QuickPlay Player yet." }
            }
        }
        return supportedPlayerCommands.build()
    }

    /**
     * The first call only takes a snapshot of the window. Later calls act only after a pause. If
     * the stream is still in live playback mode, the position is pulled back into range using the
     * window from before the pause. Only then is a fresh window taken and the paused flag cleared.
     */
    private fun handleLiveResume(player: ExoPlayer) {

        val window = latestWindow
        if (window == null) {
            latestWindow = getLatestWindow(player)
        } else {
            if (isPlaybackPaused) {
                if (isPlayerInLivePlaybackMode(player, window)) {
                    restoreLivePositionIfRequired(window)
                }
                latestWindow = getLatestWindow(player)
                isPlaybackPaused = false
            }
        }
    }

    /**
     * A provided preference is converted once. Otherwise EXACT becomes the baseline, so seeks land
     * on the exact requested position.
     */
    private fun handleSeekPreference(seekPreference: SeekPreference?, player: ExoPlayer) {
        seekPreference?.let {
            preferredSeekParameters = it.toExoSeekParameters()
            player.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using provided SeekPreference" }
        } ?: run {
            preferredSeekParameters = SeekParameters.EXACT
            player.setSeekParameters(preferredSeekParameters)
            adapterLogger.trace { "Using Default SeekPreference i.e. seek to exact position" }
        }
    }

    /**
     * True only for the E-AC-3 JOC and E-AC-3 MIME types.
     */
    private fun isDolbyCodec(mimeType: String?): Boolean {
        return mimeType == MimeTypes.AUDIO_E_AC3_JOC || mimeType == MimeTypes.AUDIO_E_AC3
    }

    /**
     * Requires the current item to be both live and dynamic; false when no player exists.
     */
    private fun isInLiveOrRestartMode() : Boolean {
        exoPlayer?.let { exo ->
            return (exo.isCurrentMediaItemLive && exo.isCurrentMediaItemDynamic)
        }
        return false
    }

    /**
     * Logs only when the ad's duration is known; the ad group's time within the period classifies
     * the ad as pre-, post- or mid-roll.
     */
    private fun logAdTypeInfo() {
        exoPlayer?.let { exo ->
            if (exo.duration != C.TIME_UNSET) {
                val adGroupIndex = exo.currentAdGroupIndex
                val position = exo.currentTimeline.getPeriod(exo.currentPeriodIndex, Timeline.Period())
                val positionInfo = position.getAdGroupTimeUs(adGroupIndex)
                val positionType =
                    if (positionInfo == 0L) { "PRE-ROLL" }    // 0 for preroll
                    else if (positionInfo == Long.MIN_VALUE) { "POST-ROLL" }    // Long.MIN_VALUE for postroll
                    else { "MID-ROLL" }
                val adIndex = exo.currentAdIndexInAdGroup
                val adDuration = exo.duration
                adapterLogger.trace { "Currently playing $positionType ad at ad break index $adIndex in ad break with index $adGroupIndex with duration $adDuration" }
            }
        }
    }

    /**
     * Only a static DASH manifest is inspected, and only its first period. The first image
     * adaptation set found builds one thumbnail player from contentURL; later sets are skipped
     * because that player already exists.
     */
    private fun maybeBuildAndPrepareThumbnailPlayer() {
        exoPlayer?.let { player ->
            val manifest = player.currentManifest
            if (manifest != null && manifest is DashManifest) {
                val dashManifest: DashManifest = manifest
                if (!dashManifest.dynamic) {
                    val period = dashManifest.getPeriod(0)
                    for (adaptationSet in period.adaptationSets) {
                        if (adaptationSet.type != C.TRACK_TYPE_IMAGE) {
                            continue
                        }
                        if (thumbnailPlayer == null) {
                            buildThumbnailPlayer()
                            thumbnailPlayer?.setMediaItem(MediaItem.fromUri(contentURL))
                            thumbnailPlayer?.setImageOutput(imageOutput)
                            thumbnailPlayer?.prepare()
                        }
                    }
                }
            }
        }
    }

      /**
       * Log text builders; each one only formats a string and changes no state.
       */
      private fun availableVariantsLabel(availableVariants: Set<Format?>): String {
          return "availableVariants $availableVariants"
      }

      private fun tunnelingModeLabel(): String {
          return "TUNNELING MODE ${playbackProperties.tunnelingMode}"
      }

      private fun audioTrackListLabel(availableAudioTracks: Array<TrackVariantInfo>): String {
          return "Available audio tracks: " +
              "${availableAudioTracks.map { trackVariantInfo -> "${trackVariantInfo.languageCode}:${trackVariantInfo.mimeType}:${trackVariantInfo.roles}" }}"
      }

      private fun seekProcessedLabel(): String {
          return "seek processed"
      }

      private fun suppressionClearedLabel(): String {
          return "Suppression cleared - syncing player state"
      }

      private fun audioLanguagesLabel(availableAudioLanguages: List<String>): String {
          return "Available audio languages (codec-aware): $availableAudioLanguages"
      }

      private fun thumbnailRequestLabel(positionMs: Long): String {
          return "Thumbnail bitmap requested at $positionMs"
      }

      private fun playbackStateLabel(playbackState: Int): String {
          return "Exoplayer state $playbackState"
      }

      private fun retryingLabel(): String {
          return "Player is retrying"
      }

      private fun transientFocusLossLabel(): String {
          return "Transient Audio Focus Loss"
      }

    /**
     * Does nothing when a player already exists, yet listener.onRawPlayerReady is called on every
     * call. Without preload the player is built here; with preload the playlist adapter builds it
     * from the same components and a partly configured builder. Both paths then apply the same
     * seek parameters, listeners, autoplay and MIME preferences.
     */
    private fun maybeCreatePlayer() {
        if (exoPlayer == null) {
            // Create a player instance
            val renderersFactory = if (renderingSurface == null && renderingView == null) {
                // An application-supplied view or surface gets CustomRenderersFactory; otherwise
                // the default factory is used.
                DefaultRenderersFactory(appContext)
            } else {
                CustomRenderersFactory(appContext)
            }
            adapterLogger.trace { "Rendered = $renderersFactory" }

            // Extension renderers are enabled, and decoder fallback follows the decoder
            // configuration.
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
            renderersFactory.setEnableDecoderFallback(decoderConfiguration.enableDecoderFallback)

            // null leaves Media3's default queueing mode; true or false forces it on or off.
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

            // Analytics listeners are added once for each created player.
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
                        // With handleAudioFocus true, the player requests and reacts to audio
                        // focus itself. Audio becoming noisy pauses playback.
                        builder.setAudioAttributes(audioAttributes, playbackProperties.handleAudioFocus)
                        builder.setHandleAudioBecomingNoisy(true)
                        // Unset increments keep Media3's default step sizes for seekForward and
                        // seekBack.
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
                    playbackParameters = PlaybackParameters.DEFAULT
                    addListener(exoPlayerComponentListener)
                    addAnalyticsListener(exoPlayerComponentListener)

                    // playWhenReady makes playback begin as soon as prepare reaches READY;
                    // otherwise playback waits for play().
                    if (playbackProperties.autoPlayOnLoad) {
                        playWhenReady = true
                    }

                    // Starts from the player's current parameters, so the selector settings from
                    // init are kept when the MIME preferences are added.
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
                // This builder leaves out the track selector, load control, renderers and
                // bandwidth meter, because buildExoPlayer receives them as separate arguments.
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
                // The apply block below runs only if buildExoPlayer returned a player.
                exoPlayer = exoPlayerMediaPlaylistAdapter.buildExoPlayer(
                    bandwidthMeter = bandwidthMeter, loadControl = exoLoadControl,
                    mediaSourceFactory = exoMediaSourceFactory, renderersFactory = renderersFactory,
                    trackSelector = exoTrackSelector, exoPlayerBuilder = exoPlayerBuilder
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

            // Both setters return early without a player. A player exists at this point, so the
            // constructor's preferences take effect now.
            preferredSubtitleLanguage?.let(::setPreferredSubtitleLanguage)
            preferredAudioLanguage?.let(::setPreferredAudioLanguage)
        }

        // Called even when the player already existed.
        listener.onRawPlayerReady()
    }

    /**
     * Clamps incremental seeks to the content bounds. Forward: with duration 600000, position
     * 590000 and increment 15000, only 10000 remains, which is not more than 15000, so it seeks to
     * 600000. Back: with position 5000 and increment 10000, it seeks to 0. With no increment
     * configured, no seek is issued, yet event 108 still fires.
     */
    private fun maybeIncrementalSeek() {
        exoPlayer?.let { player ->
            if (player.isCurrentMediaItemSeekable) {
                // Marks the seek as pending, so the next READY emits event 109.
                isSeekPending = true
                if (isIncrementalSeekForward) {
                    isIncrementalSeekForward = false
                    this.playbackProperties.preferredSeekForwardIncrementMs?.let { seekForwardIncrementMs ->
                        val duration = player.duration
                        val currentPosition = player.currentPosition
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

    /**
     * Disables (true) or enables (false) every video and audio renderer on the selector; nothing
     * happens before tracks are mapped.
     */
    private fun maybeReleaseDecoder(releaseDecoder: Boolean) {
        exoTrackSelector.currentMappedTrackInfo?.let {
            val rendererCount = it.rendererCount
            for (index in 0 until rendererCount) {
                val videoRendererSelected = exoPlayer?.getRendererType(index) == C.TRACK_TYPE_VIDEO
                val audioRendererSelected = exoPlayer?.getRendererType(index) == C.TRACK_TYPE_AUDIO
                if (videoRendererSelected || audioRendererSelected) {
                    exoTrackSelector.setParameters(
                        exoTrackSelector.buildUponParameters()
                            .setRendererDisabled(index, releaseDecoder)
                    )
                }
            }
        }
    }

    /**
     * Pending incremental flags take precedence over seekPositionMs and are cleared here.
     * Non-seekable items are ignored and no event is sent.
     */
    private fun maybeSeek(seekPositionMs: Long) {
        exoPlayer?.let { player ->
            val isCurrentMediaItemSeekable = player.isCurrentMediaItemSeekable
            if (isCurrentMediaItemSeekable) {
                isSeekPending = true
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

    /**
     * Live content rejoins the live edge; VOD resumes at the last sampled contentPosition.
     */
    private fun maybeSeekAfterPlaybackRecovered() {
        if (isLive) {
            seekToLiveEdge()
        } else {
            seek(contentPosition)
        }
    }

    /**
     * Parameters are swapped only when they differ from the baseline. The steps run as set, seek,
     * restore, in that order, so only this seek uses them.
     */
    private fun maybeSeekWithSeekPreference(seekPositionMs: Long, seekPreference: SeekPreference?) {
        exoPlayer?.let {
            val newSeekParameters = seekPreference?.toExoSeekParameters() ?: preferredSeekParameters
            if (preferredSeekParameters != newSeekParameters) {
                // Apply the requested seek parameters for this seek only
                it.setSeekParameters(newSeekParameters)
                adapterLogger.trace { "Seek Preference: $newSeekParameters" }
                maybeSeek(seekPositionMs = seekPositionMs)
                it.setSeekParameters(preferredSeekParameters)
                return
            }
            maybeSeek(seekPositionMs = seekPositionMs)
        }
    }

    /**
     * Only the first MIME type is checked. A track is chosen by override only when that type is
     * E-AC-3 or E-AC-3 JOC and the device type is not androidtv.
     */
    private fun maybeSelectDolbyAudioTrackOnStart() {
        val audioMimeTypes = preferredAudioMimeTypes ?: defaultPreferredAudioMimeTypes
        audioMimeTypes.firstOrNull()?.let {
            if (shouldOverrideTrackVariant(it)) {
                adapterLogger.trace { "Selecting Dolby audio track with codecs: ${audioMimeTypes.toList()}" }
                setDolbyAudioTrackVariant(audioMimeTypes)
            }
        }
    }


    /**
     * An active recovery flow is closed as failed first, so its status reaches the listener before
     * the error does.
     */
    private fun maybeThrowError(error: Error) {
        if (isPlayerInErrorRecoveryFlow) {
            playbackRecoveryEnded(playerRecovered = false)
        }
        listener.onError(error)
    }

    @MainThread
    private fun notifyCurrentPlaybackProgress() {
        // Nothing is reported while the timeline is empty.
        exoPlayer?.let { player ->
            val currentTimeline = player.currentTimeline
            if (currentTimeline.isEmpty) {
                /** No-content playback period **/
                adapterLogger.trace { "Timeline is empty" }
                return
            }

            // Must run before contentPosition is overwritten below.
            checkPlaybackRecovery(player.currentPosition)

            isPlayingAd = player.isPlayingAd
            if (isPlayingAd) {
                exoPlayerIMAAdapter?.notifyCurrentAdPlaybackProgress()
            }

            contentPosition = player.currentPosition
            val duration = player.duration
            // TIME_UNSET for anything other than live dynamic items.
            val currentTime: Long = getCurrentTimeInEpoch()

            // 104: playback progress
            listener.onEvent(104, contentPosition, duration, currentTime)

            // Progress ticks also drive the live-window check, which throttles itself.
            startMonitoringBehindLiveWindowPlayerPosition()
        }
    }

    /**
     * Records whether the current item is live. Live items that meet the monitoring
     * preconditions get a behind-live-window monitor; ad playback is logged.
     */
    @MainThread
    private fun notifyCurrentPlaybackType() {
        val player = exoPlayer ?: return
        if (player.currentTimeline.isEmpty) return
        // isLiveStream backs isLive, which chooses between a live-edge seek and a position seek
        // during recovery and guards seekToLiveEdge.
        isLiveStream = player.isCurrentMediaItemLive
        if (player.isPlayingAd) logAdTypeInfo()
        // Built at most once; the monitor is then kept for the lifetime of the adapter.
        if (behindLiveWindowPositionMonitor == null && checkLiveStreamMonitoringPreconditions()) {
            behindLiveWindowPositionMonitor = BehindLiveWindowPositionMonitor(
                playbackProperties.liveStreamMonitorConfiguration, WeakReference(player), adapterLogger)
        }
    }

    /** Reports the current stream information (206) while a player exists. */
    @MainThread
    private fun notifyCurrentStreamInformation() {
        if (exoPlayer != null) listener.onAuxiliaryEvent(206, streamInformation)
    }

    /**
     * Reports the render start (103) once the player is READY and set to play, records the
     * session start-up time on the first one and (re)starts the progress notifier.
     */
    private fun notifyRendererStarted() {
        val player = exoPlayer ?: return
        if (player.playbackState == Player.STATE_READY && player.playWhenReady) {
            // Measured from preparePlayer. For example, a load at 1000 and a first READY with
            // playWhenReady at 3400 give 2400 ms.
            if (sessionStartupMs < 0) sessionStartupMs = SystemClock.elapsedRealtime() - sessionLoadStartTimestampMs
            listener.onEvent(103)
            startPlaybackProgressNotifier()
        }
    }

    /**
     * A recoverable error was kept in playerRecoveryError: the player is prepared again and
     * resumes where it was (or at the live edge). The flow ends in [checkPlaybackRecovery].
     */
    private fun playbackRecoveryStarted() {
        isPlayerInErrorRecoveryFlow = true
        adapterLogger.warn { retryingLabel() }
        // prepare() takes the player out of its error state before the resume seek is issued.
        exoPlayer?.prepare()
        maybeSeekAfterPlaybackRecovered()
    }

    /** Closes the recovery flow and reports its outcome, attempts and durations to the listener. */
    private fun playbackRecoveryEnded(playerRecovered: Boolean) {
        isPlayerInErrorRecoveryFlow = false
        // Closes the latest attempt, keyed count − 1, unless it already has an end time; with a
        // count of 2 that is key 1.
        playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.let { it.endTimeMs = it.endTimeMs ?: SystemClock.elapsedRealtime() }
        // The status is sent only when a recovery error exists; the durations list each attempt in
        // insertion order.
        playerRecoveryError?.let { error ->
            listener.onPlaybackRecoveryStatus(PlaybackRecoveryStatus(
                if (playerRecovered) Result.Success(error) else Result.Failure(error),
                playerRecoveryErrorCount,
                playbackProperties.preferredMaxPlaybackRecoveryRetryCount,
                playerRecoveryAttempts.values.map { (it.endTimeMs ?: it.startTimeMs) - it.startTimeMs }))
        }
        // Count and attempts are reset so the next error starts a fresh flow.
        playerRecoveryErrorCount = 0
        resetPlayerRecoveryState()
    }

    /**
     * Creates the player when needed, attaches the rendering view and media session, hands the
     * media (or the playlist) to the player and prepares it, from the initial start position.
     */
    @MainThread
    private fun preparePlayer() {
        sessionLoadStartTimestampMs = SystemClock.elapsedRealtime()
        maybeCreatePlayer()
        val player = exoPlayer ?: return
        // exoPlayerListener is attached here on each call, whereas the component listener was
        // attached when the player was created.
        player.addListener(exoPlayerListener)
        prepareRenderingViewFor()
        createMediaSession(player)
        // The source is built and prepare is called inside a coroutine on the main dispatcher,
        // after the view and session setup above.
        adaptedPlayerScope.launch {
            if (isHandlingPlaylist) {
                exoPlayerMediaPlaylistAdapter.setPlayerContext(this@ExoPlayerAdapter)
            } else {
                // With an ads context set, the content source is composed with the client-side ads loader.
                val contentSource = buildMediaSource(adapterLogger)
                val adsLoader = exoPlayerIMAAdapter?.clientSideAdsLoader
                // With a client-side ads loader, the content source is wrapped; if composing
                // yields null, the plain content source is used.
                mediaSource = (adsLoader?.let { exoPlayerIMAAdapter?.composeAdsMediaSource(it, contentSource, adsViewProvider) }
                    ?: contentSource).also { player.setMediaSource(it) }
            }
            // A positive initial position is applied before prepare, so loading starts there.
            if (playbackProperties.initialStartTimeMs > 0) player.seekTo(playbackProperties.initialStartTimeMs)
            player.prepare()
        }
    }

    /** Holds the DRM session manager prepared on the playback thread; [releaseDrmSession] balances it. */
    private fun prepareDrmSession() {
        val handler = exoPlayer?.playbackLooper?.let { Handler(it) } ?: return
        // Posted to the playback looper; nothing happens when there is no player or no manager.
        handler.post { drmSessionManager?.prepare() }
    }

    /**
     * Inflates a fresh frame on each call. The video view goes at index 0 of the aspect-ratio
     * layout and the subtitle view at index 1 of the outer frame, and the frame is then handed to
     * the listener.
     */
    private fun prepareRenderingViewFor() {
        // Inflate the rendering frame
        exoRenderingFrame = (LayoutInflater.from(appContext)
            .inflate(R.layout.exo_rendering_view, exoRenderingFrameParent, false)) as FrameLayout?

        aspectRatioFrameLayout = exoRenderingFrame?.findViewById<AspectRatioFrameLayout>(R.id.exo_rendering_frame)!!

        if (aspectRatioFrameLayout != null) {
            // A new SubtitleView is created on each call and registered with the caption selector
            // so that caption styling reaches it.
            exoSubtitleView = SubtitleView(appContext).also { subtitleView ->
                exoCaptionSettingsSelector.setSubtitleView(subtitleView)
            }
            exoRenderingFrameLayoutParams?.let { aspectRatioFrameLayout!!.layoutParams = it }
            aspectRatioFrameLayout!!.setBackgroundColor(Color.BLACK)

            // Without an application view or surface, the adapter makes its own SurfaceView and
            // learns about its surface through holder callbacks.
            if (renderingView == null && renderingSurface == null) {
                adapterLogger.trace { "Creating own surface for rendering video" }
                exoRenderingView = SurfaceView(appContext).also {
                    it.holder.addCallback(exoPlayerComponentListener)
                    it.tag = "QPVideoRenderingSurface"
                }
                // This is just a surface on which to render video; it is kept at the bottom
                aspectRatioFrameLayout!!.addView(exoRenderingView, 0)
            } else {
                // A supplied view takes precedence over a supplied surface.
                renderingView?.let { nonNullRenderingView ->
                    adapterLogger.trace { "Using the view that the application supplied for rendering video" }
                    exoRenderingView = nonNullRenderingView
                    // A view can have only one parent, so it is removed from its current parent
                    // before being added here.
                    if (nonNullRenderingView.parent != null) {
                        // If the parent is not null, remove it from its current parent
                        (exoRenderingView!!.parent as ViewGroup?)!!.removeView(nonNullRenderingView)
                    }
                    // setVideoRenderingView also adds the view to the layout.
                    setVideoRenderingView(nonNullRenderingView)
                } ?: renderingSurface?.let { nonNullSurface ->
                    adapterLogger.trace { "Using the surface that the application supplied for rendering video" }
                    exoRenderingSurface = nonNullSurface
                    // A bare surface adds no view to the layout; only the black background shows
                    // behind the subtitles.
                    setVideoSurface()
                }
            }

            exoRenderingFrame?.addView(exoSubtitleView, 1)
            // The listener receives the outer frame, which also backs playerView.
            listener.onPlayerViewAvailable(exoRenderingFrame!!)
            adapterLogger.trace { "Playback properties: $playbackProperties" }
        }
    }

    /**
     * drmPrepared is reset first, so a later READY prepares again. The release is posted to the
     * playback looper when a player exists, and otherwise runs on the calling thread. Either way,
     * the manager reference is dropped even if release throws.
     */
    private fun releaseDrmSession() {
        drmPrepared = false
        val player = exoPlayer
        val handler = player?.getPlaybackLooper()?.let { Handler(it) }
        if (handler != null) {
            handler.post(Runnable {
                try {
                    drmSessionManager?.release()
                } catch (e: Exception) {
                    adapterLogger.error { "Exception during DRM release: ${e.message}" }
                } finally {
                    drmSessionManager = null
                }
                adapterLogger.trace { "DRM Session released in playback looper" }
            })
        } else {
            try {
                drmSessionManager?.release()
            } catch (e: Exception) {
                adapterLogger.error { "Exception during DRM release: ${e.message}" }
            } finally {
                drmSessionManager = null
            }
            adapterLogger.trace { "DRM Session released in current looper" }
        }
    }

    /**
     * Runs on the main dispatcher and does nothing without a player. The DRM release is requested
     * while exoPlayer is still set, so it can find the playback looper. exoPlayer is nulled before
     * the session, ads and playlist are disposed, and event 110 comes last.
     */
    private fun releasePlayer() {
        adaptedPlayerScope.launch {
            exoPlayer?.let {
                this@ExoPlayerAdapter.stopPlaybackProgressNotifier()
                this@ExoPlayerAdapter.bufferTimeoutWatch?.cancel()
                this@ExoPlayerAdapter.thumbnailPlayer?.release()
                this@ExoPlayerAdapter.thumbnailPlayer = null
                this@ExoPlayerAdapter.releaseDrmSession()
                // A released player cannot be reused; with exoPlayer nulled below, a later load()
                // creates a new one.
                it.release()
                this@ExoPlayerAdapter.adapterLogger.trace { "Exoplayer released" }
                it.removeListener(this@ExoPlayerAdapter.exoPlayerListener)
                this@ExoPlayerAdapter.exoAnalyticsCollector.release()
                this@ExoPlayerAdapter.unsetVideoSurface()
                this@ExoPlayerAdapter.disposeRenderingView()
                this@ExoPlayerAdapter.exoPlayer = null
                mediaSession?.release()
                exoPlayerIMAAdapter?.disposeAdsContext()
                exoPlayerMediaPlaylistAdapter.dispose()
                this@ExoPlayerAdapter.listener.onEvent(110)
            }
        }
    }

    /**
     * Clears the attempts and the error but not the count, which playbackRecoveryEnded resets
     * itself.
     */
    private fun resetPlayerRecoveryState() {
        playerRecoveryAttempts.clear()
        playerRecoveryError = null
    }

    /**
     * If the live offset has grown to at least the window length, the position has left the
     * window. For example, a 120000 ms window with a 130000 ms offset jumps to the default
     * position. Non-seekable items are left alone.
     */
    private fun restoreLivePositionIfRequired(window: Timeline.Window) {
        val player = exoPlayer ?: return
        if (!player.isCurrentMediaItemSeekable) {
            return
        }
        val currentMediaLiveOffset = player.currentLiveOffset
        if (currentMediaLiveOffset >= window.durationMs) {
            adapterLogger.trace { "Maximum offset reached. Seeking to default position." }
            player.seekToDefaultPosition()
        }
    }

    // Set audio preferences - uses track selection parameters (audio track selection)
    private fun setAudioTrackPreferences(
        player: ExoPlayer,
        language: String,
        mimeType: String? = null,
        roles: List<AudioTrackRole>? = null
    ) {
        // Convert roles to Media3 role flags
        val roleFlags = roles?.fold(0) { acc, role -> acc or role.roleFlag } ?: 0

        // Set preferred language
        val builder = player.trackSelectionParameters
            .buildUpon()
            .setPreferredAudioLanguage(language)
            .setPreferredAudioRoleFlags(roleFlags)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)

        // Set preferred MIME type if specified (e.g., Dolby codec)
        mimeType?.let {
            builder.setPreferredAudioMimeType(it)
        }

        // Apply the changes
        player.trackSelectionParameters = builder.build()

        adapterLogger.info { "Set audio preferences: language=$language, codec=${mimeType ?: "any"}, roles=$roles" }
    }

    // Select Dolby track DIRECTLY by language, codec, and optional roles
    private fun setDolbyAudioTrackVariant(
        preferredMimeTypes: Array<String>,
        preferredLanguage: String? = null,
        preferredRoles: List<AudioTrackRole>? = null
    ) {
        // The language falls back to the constructor's preferred language, and a null language
        // accepts any language. MIME types are tried in order, and the first track that also
        // matches the roles wins. For example, with ["audio/eac3-joc", "audio/eac3"], language
        // "en" and only an English E-AC-3 track, the first pass finds nothing and the second
        // selects that track.
        val availableTracks = availableTrackVariants(TrackVariantInfo.Type.AUDIO)

        val searchLanguage = preferredLanguage ?: preferredAudioLanguage?.languageCode

        adapterLogger.trace { "Selecting Dolby track - language: $searchLanguage, codecs: ${preferredMimeTypes.toList()}, roles: $preferredRoles" }

        // Try each codec in order of preference
        for (preferredCodec in preferredMimeTypes) {
            val matchingTracks = availableTracks.filter { track ->
                track.mimeType == preferredCodec
            }.filter { track ->
                // Keep only tracks in the searched language, if there is one
                searchLanguage == null || track.languageCode == searchLanguage
            }

            // Now use roles to select one that matches
            val selectedTrack = matchingTracks
                .firstOrNull { track -> track.matchesRoleFilter(preferredRoles) }

            // Applied as an override through setPreferredTrackVariant, which also records the
            // track in currentPlayingTracks.
            if (selectedTrack != null) {
                adapterLogger.info { "Selected Dolby track: language=${selectedTrack.languageCode}, codec=${selectedTrack.mimeType}, roles=${selectedTrack.roles}" }
                setPreferredTrackVariant(TrackVariantInfo.Type.AUDIO, selectedTrack)
                return
            }
        }

        // Reached when no MIME type yields a match; the current selection stays unchanged.
        adapterLogger.warn { "No Dolby track found for language: $searchLanguage, roles: $preferredRoles" }
    }

    /**
     * Log text builders with no side effects.
     */
    private fun preferredAudioLanguageMessage(preferredAudioLanguage: AudioLanguageInfo): String {
        return "Setting preferred audio language: $preferredAudioLanguage"
    }

    private fun dolbyOverrideMessage(preferredAudioLanguage: String, preferredAudioCodec: String): String {
        return "Using Dolby track override for language $preferredAudioLanguage, codec $preferredAudioCodec"
    }

    private fun preferredVideoMimeTypesMessage(value: Array<out String>?): String {
        return "Preferred Video MIME types set to ${value.contentToString()}"
    }

    private fun preferredAudioMimeTypesMessage(value: Array<out String>?): String {
        return "Preferred Audio MIME types set to ${value.contentToString()}"
    }

    private fun unsupportedBitrateThresholdMessage(type: TrackVariantInfo.Type): String {
        return "unsupported track type : $type for bitrate-threshold configuration."
    }

    private fun settingTrackMessage(newMediaTrack: TrackVariantInfo): String {
        return "setting track $newMediaTrack"
    }

    private fun trackSelectionUnsupportedMessage(): String {
        return "Track selection not supported for this type of track"
    }

    /**
     * Resize modes without a mapping fall back to FIT.
     */
    private fun applyResizeMode(resizeMode: ResizeMode) {
        aspectRatioFrameLayout?.resizeMode = resizeMode.toExoResizeMode()
    }

    /**
     * Finds the first handled format, in a renderer of the given type, whose id equals the variant
     * id and whose MIME type (when known) or codecs (when set) also match. Selection is then
     * overridden to that format and the track is recorded. Does nothing before tracks are mapped.
     */
    private fun setTrackSelectionOverride(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        exoPlayer?.let { player ->
            val isCodecsSet = variantInfo.codecs.isNotBlank() && variantInfo.codecs != TrackVariantInfo.UNKNOWN.codecs
            val isMimeTypeUnknown = variantInfo.mimeType == TrackVariantInfo.UNKNOWN.mimeType
            exoTrackSelector.currentMappedTrackInfo?.let { mappedTracks ->
                val exoTrackType = type.toExoTrackType()
                repeat(mappedTracks.rendererCount) {
                    if (exoTrackType == mappedTracks.getRendererType(it)) {
                        val trackGroupArray = mappedTracks.getTrackGroups(it)
                        loop@ for (i in 0 until trackGroupArray.length) {
                            val trackGroup = trackGroupArray[i]
                            for (j in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(j)
                                val isMappedInfoSupported =
                                    mappedTracks.getTrackSupport(it, i, j) == C.FORMAT_HANDLED
                                val isFormatIdValid = variantInfo.id == format.id
                                val isMimeTypeEquals =
                                    variantInfo.mimeType == format.sampleMimeType
                                val isCodecsEquals =
                                    variantInfo.codecs == format.codecs
                                // For example, the same id with an UNKNOWN MIME type and codecs
                                // "ec-3" on both sides matches through the codecs; the same id
                                // with a differing MIME type and blank codecs does not match.
                                val isValidTrackFormat =
                                    isFormatIdValid &&
                                            ((!isMimeTypeUnknown && isMimeTypeEquals) || (isCodecsSet && isCodecsEquals))

                                if (isMappedInfoSupported && isValidTrackFormat) {
                                    adapterLogger.info { "selecting format $format as override" }
                                    // indexOf returns the same position as j, the format's index
                                    // within its group.
                                    val trackIndex = trackGroup.indexOf(format)
                                    player.trackSelectionParameters =
                                        player.trackSelectionParameters.buildUpon()
                                            .setOverrideForType(
                                                TrackSelectionOverride(
                                                    trackGroup,
                                                    trackIndex
                                                )
                                            ).build()

                                    currentPlayingTracks[type] = buildTrackVariantInfo(type, trackGroup.getFormat(trackIndex))
                                    // Stops scanning this renderer's groups once an override has
                                    // been set.
                                    break@loop
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * SurfaceHolder is tested before SurfaceView. Views whose surface is not ready yet are
     * attached later through exoPlayerComponentListener, and any other view type is reported
     * through listener.onError. The view is added to the layout in every case.
     */
    private fun setVideoRenderingView(renderingView: View) {
        when (renderingView) {
            is SurfaceHolder -> {
                setVideoSurfaceHolder()
            }
            is SurfaceView -> {
                // An invalid surface is attached later, when the holder callback fires.
                if (renderingView.holder.surface.isValid) {
                    setVideoSurfaceView()
                }
                renderingView.holder.addCallback(exoPlayerComponentListener)
            }
            is TextureView -> {
                if (renderingView.isAvailable) {
                    setVideoTextureView()
                }
                renderingView.surfaceTextureListener = exoPlayerComponentListener
            }

            else -> {
                // playbackError builds the error reported for an unsupported view type; the view
                // is still added below.
                listener.onError(
                    playbackError(
                        520,
                        "Invalid surface provided for rendering. Only SurfaceView, SurfaceHolder and TextureView are supported for playback."
                    )
                )
            }
        }
        aspectRatioFrameLayout?.addView(exoRenderingView, 0)
    }

    /**
     * Attaches the application surface only when the player accepts COMMAND_SET_VIDEO_SURFACE;
     * otherwise it logs an error and the video has no output.
     */
    private fun setVideoSurface() {
        exoRenderingSurface?.let { renderingSurface ->
            adapterLogger.info { setVideoSurfaceMessage(renderingSurface) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurface(renderingSurface)
                    adapterLogger.info { setVideoSurfaceSuccessMessage() }
                    return
                }
                adapterLogger.error { setVideoSurfaceFailureMessage() }
            }
        }
    }

    /**
     * Log text builders with no side effects.
     */
    private fun setVideoSurfaceMessage(surface: Surface) = "surface = $surface"
    private fun setVideoSurfaceSuccessMessage() = "successfully set surface"
    private fun setVideoSurfaceFailureMessage() = "set surface command not available"


    private fun setVideoSurfaceHolder() {
        exoRenderingView?.let { renderingView ->
            adapterLogger.info { setSurfaceHolderMessage(renderingView) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurfaceHolder(renderingView as SurfaceHolder)
                    adapterLogger.info { setSurfaceHolderSuccessMessage() }
                    return
                }
                adapterLogger.error { unsetSurfaceHolderFailureMessage() }
            }
        }
    }

    private fun setSurfaceHolderSuccessMessage() = "successfully set surface holder"
    private fun setSurfaceHolderMessage(surfaceHolder: View) = "surface = $surfaceHolder"
    private fun unsetSurfaceHolderFailureMessage() = "unset surface holder command not available"

    private fun setVideoSurfaceViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun setVideoSurfaceViewSuccessMessage() = "successfully set surface view"
    private fun setVideoSurfaceViewFailureMessage() = "set surface view command not available"


    private fun setVideoTextureViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun setVideoTextureViewSuccessMessage() = "successfully set texture view"
    private fun setVideoTextureViewFailureMessage() = "set texture view command not available"

    /**
     * True when a bottom margin is set, or when the active text track is WebVTT and the list opens
     * with at least one cue whose line is -1.0f. For example, lines [-1.0, -1.0, 5.0] give two
     * leading cues and true, while [5.0, -1.0] give none and false.
     */
    private fun shouldOverrideCues(cues: List<Cue>): Boolean {
        val isWebVTTLoaded = activeTrackVariant(TrackVariantInfo.Type.TEXT).mimeType == MimeTypes.TEXT_VTT
        return when {
            subtitleBottomMarginPosition >= 0 -> true
            isWebVTTLoaded -> {
                // Leading cues that carry no explicit line position
                val topCues = mutableListOf<Cue>()
                for (cue in cues) {
                    if (cue.line != -1.0f) {
                        break
                    }
                    topCues.add(cue)
                }

                topCues.isNotEmpty()
            }

            else -> false
        }
    }

    /**
     * A device type of androidtv never takes the override path.
     */
    private fun shouldOverrideTrackVariant(mimeType: String): Boolean {
        val isAndroidTV = deviceType == "androidtv"
        return isDolbyCodec(mimeType) && !isAndroidTV
    }

    /**
     * Called on every one-second tick, but runs the check only when the configured interval has
     * passed since the last run; with 10000 ms it runs about every tenth tick.
     */
    private fun startMonitoringBehindLiveWindowPlayerPosition() {
        val exoPlayerBehindLiveWindowPositionMonitor =
            this.behindLiveWindowPositionMonitor ?: return

        val currentTimeMillis = SystemClock.elapsedRealtime()
        val elapsedSinceLastCheckInMillis =
            currentTimeMillis - exoPlayerBehindLiveWindowPositionMonitor.monitoringStartTimeStampMs
        if (elapsedSinceLastCheckInMillis
            >= playbackProperties.liveStreamMonitorConfiguration.monitoringTimeIntervalMs
        ) {
            exoPlayerBehindLiveWindowPositionMonitor.monitoringStartTimeStampMs =
                currentTimeMillis
            exoPlayerBehindLiveWindowPositionMonitor.checkMonitoringConditionsAndRestoreLiveWindowPositionIfRequired()
        }
    }

    @Synchronized
    private fun startPlaybackProgressNotifier() {
        stopPlaybackProgressNotifier()
        exoUIHandler.post(playbackProgressNotifier)
    }

    /**
     * A new timer is started and kept so that it can be cancelled later.
     */
    private fun startWatchingBufferTimeout(bufferTimeoutMs: Long) {
        bufferTimeoutWatch = BufferTimeoutTimer(bufferTimeoutMs, this).start()
    }

    @Synchronized
    private fun stopPlaybackProgressNotifier() {
        exoUIHandler.also { handler ->
            handler.removeCallbacks(playbackProgressNotifier)
        }
    }

    /**
     * Cancels only when a timeout is configured, which matches the condition under which a timer
     * is started.
     */
    private fun stopWatchingBufferTimeout() {
        playbackProperties.preferredBufferTimeoutMs?.let {
            adapterLogger.trace { "Cancel TimerBuffering on Buffering State" }
            bufferTimeoutWatch?.cancel()
        }
    }

    /**
     * Unmapped values fall back to FIT.
     */
    private fun ResizeMode.toExoResizeMode(): Int {
        return when (this) {
            ResizeMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            ResizeMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            ResizeMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

    /**
     * Unknown layout values read back as FIT.
     */
    private fun Int.toPlayerResizeMode(): ResizeMode {
        return when (this) {
            AspectRatioFrameLayout.RESIZE_MODE_FIT -> ResizeMode.FIT
            AspectRatioFrameLayout.RESIZE_MODE_FILL -> ResizeMode.FILL
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> ResizeMode.ZOOM
            else -> ResizeMode.FIT
        }
    }

    /**
     * Acts only on an application-supplied surface. It detaches the surface when the command is
     * available and drops the reference either way.
     */
    private fun unsetVideoSurface() {
        exoRenderingSurface?.let { renderingSurface ->
            adapterLogger.info { unsetVideoSurfaceMessage(renderingSurface) }
            exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    player.setVideoSurface(null)
                    adapterLogger.info { unsetVideoSurfaceSuccessMessage() }
                }else{
                    adapterLogger.error { unsetVideoSurfaceFailureMessage() }
                }
            }
            exoRenderingSurface = null
        }
    }

    /**
     * Log text builders with no side effects.
     */
    private fun unsetVideoSurfaceMessage(surface: Surface) = "surface = $surface"
    private fun unsetVideoSurfaceSuccessMessage() = "successfully unset surface"
    private fun unsetVideoSurfaceFailureMessage() = "unset surface command not available"


    private fun unsetVideoSurfaceViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"
    private fun unsetVideoSurfaceViewSuccessMessage() = "successfully unset surface view"
    private fun unsetVideoSurfaceViewFailureMessage() = "unset surface view command not available"
    private fun unsetVideoTextureViewSurfaceMessage(surfaceView: View) = "surface = $surfaceView"

    private fun unsetVideoTextureViewSuccessMessage() = "successfully unset texture view"

    private fun unsetVideoTextureViewFailureMessage() = "unset texture view command not available"
    /**
     * TEXT is read from the player's current tracks: the first selected, supported text group, and
     * within it the first selected, supported track. If no such group or track exists, the result
     * is NONE. Other types come from currentPlayingTracks and default to UNKNOWN.
     */
    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return if (type == TrackVariantInfo.Type.TEXT) {
            val exoPlayer = exoPlayer
            if (exoPlayer != null) {
                exoPlayer.currentTracks?.let { currentTracks ->
                    val exoTrackType = type.toExoTrackType()
                    try {
                        val selectedTrackGroup =
                            currentTracks.groups.first { it.isSelected && it.isSupported && it.type == exoTrackType }
                        repeat(selectedTrackGroup.length) {
                            val isSupported = selectedTrackGroup.isTrackSupported(it)
                            val isSelected = selectedTrackGroup.isTrackSelected(it)
                            if (isSupported && isSelected) {
                                return buildTrackVariantInfo(type, selectedTrackGroup.getTrackFormat(it))
                            }
                        }
                        TrackVariantInfo.NONE
                    } catch (e: NoSuchElementException) {
                        // first{} throws when no group matches; that case is mapped to NONE.
                        TrackVariantInfo.NONE
                    }
                } ?: TrackVariantInfo.NONE
            } else {
                TrackVariantInfo.NONE
            }
        } else currentPlayingTracks[type] ?: TrackVariantInfo.UNKNOWN
    }

    /**
     * Playlist mutations are delegated as they are, without checking exoPlayer.
     */
    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        exoPlayerMediaPlaylistAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.setMediaPlaylistItem(mediaPlaylistItem)
    }

    /**
     * Must be attached before load(), because preparePlayer reads it while composing the ads
     * source.
     */
    fun attachAdViewProvider(adViewProvider: AdViewProvider) {
        adsViewProvider = adViewProvider
    }

    /**
     * Distinct sample MIME types across all tracks of every renderer of the type, whether
     * supported or not; empty before tracks are mapped.
     */
    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return mutableSetOf<String>().apply {
            exoTrackSelector.currentMappedTrackInfo?.let { mappedTracks ->
                val exoTrackType = type.toExoTrackType()
                repeat(mappedTracks.rendererCount) {
                    if (exoTrackType == mappedTracks.getRendererType(it)) {
                        val trackGroupArray = mappedTracks.getTrackGroups(it)
                        for (i in 0 until trackGroupArray.length) {
                            val trackGroup = trackGroupArray[i]
                            for (j in 0 until trackGroup.length) {
                                val format = trackGroup.getFormat(j)
                                format.sampleMimeType?.let { add(it) }
                            }
                        }
                    }
                }
            }
        }.toTypedArray()
    }

    /**
     * Getter for the latest volume of the media player
     */
    override val audioVolume : Float
        get() {
            // Stays 0.0 when there is no player or the volume command is unavailable.
            var latestPlayerAudioVolume = 0.0f
            this.exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {

                    // Off the application thread, the read is posted to the main scope and the
                    // caller waits up to 5 seconds; on timeout the default is returned.
                    if (Thread.currentThread() != player.applicationLooper.thread) {
                        // Read on the player scope and wait for it for at most 5 seconds
                        val latch = CountDownLatch(1)
                        adaptedPlayerScope.launch {
                            latestPlayerAudioVolume = player.volume
                            latch.countDown()
                        }
                        latch.await(5L, TimeUnit.SECONDS)

                    } else {
                        latestPlayerAudioVolume = player.volume
                    }
                }
            }
            return latestPlayerAudioVolume
        }

    /**
     * These getters return -1 or 0 when no player exists.
     */
    internal val droppedToKeyframeCount : Int
        get() = this.exoPlayer?.getDroppedToKeyframeCount() ?: -1

    internal val currentPlayerPosition : Long
        get() = this.exoPlayer?.contentPosition ?: 0L

    internal val bufferedPosition: Long
        get() = this.exoPlayer?.contentBufferedPosition ?: 0L

    internal val bufferedPercentage : Int
        get() = this.exoPlayer?.bufferedPercentage ?: 0


    internal val contentDuration : Long
        get() = this.exoPlayer?.contentDuration ?: 0L


    override val playerView: FrameLayout?
        get() = exoRenderingFrame

    override val captionSettingSelector: CaptionSettingsSelector
        get() = exoCaptionSettingsSelector

    /**
     * null until the analytics listener has stats for a session.
     */
    val playbackStats: PlaybackStats?
        get() = exoAnalyticsListener.playbackStats

    /**
     * A null licenseURL is passed on as an empty string; the same listener and logger are handed
     * to the builder.
     */
    internal fun buildDRMSessionManager(logger: Logger): DefaultDrmSessionManager? {
        return buildExoDRMSessionManager(
                appContext,
                contentURL,
                drmScheme,
                licenseURL ?: "",
                downloadID,
                listener,
                logger = logger,
                listener = listener,
                userAgent = userAgent
        )
    }

    /**
     * Reuses an existing DRM manager, so prepare and release stay paired on one instance. The
     * returned source reports load events to exoPlayerComponentListener on the UI handler.
     */
    internal fun buildMediaSource(logger: Logger): MediaSource {
        if (drmSessionManager == null) {
            drmSessionManager = buildDRMSessionManager(logger)
        }
        val source = createDataSource(
                appContext,
                httpDataSourceFactory,
                contentURL,
                downloadID,
                mediaType,
                drmSessionManager,
                loadErrorHandlingPolicy,
                logger = adapterLogger,
                targetLiveOffsetMs = playbackProperties.preferredTargetLiveOffsetMs,
                minPlaybackSpeed = playbackProperties.preferredMinPlaybackSpeed,
                maxPlaybackSpeed = playbackProperties.preferredMaxPlaybackSpeed,
                minLiveStartPositionMs = playbackProperties.preferredMinLiveStartPosition,
                mediaMetadata = mediaMetadata
        )
        source.addEventListener(exoUIHandler, exoPlayerComponentListener)
        return source
    }

    // Playback Rate
    @get:MainThread
    override val playbackRate: Float
        get() {

            // 1.0 when there is no player.
            var floatPlaybackRate : Float = 1.0f

            // Uses the same cross-thread read as audioVolume: off the application thread, the read
            // is posted to the main scope and the caller waits up to 5 seconds.
            this.exoPlayer?.let {player->

                if (Thread.currentThread() != player.applicationLooper.thread) {
                    // Read on the player scope and wait for it for at most 5 seconds
                    val latch = CountDownLatch(1)
                    adaptedPlayerScope.launch {
                        floatPlaybackRate = player.playbackParameters.speed
                        latch.countDown()
                    }
                    latch.await(5L, TimeUnit.SECONDS)

                } else {
                    floatPlaybackRate = player.playbackParameters.speed
                }
            }

            return floatPlaybackRate
        }

    /**
     * null without a player, without an audio format, or when the format has no language.
     */
    override val activeAudioLanguage: AudioLanguageInfo? get() {
        return exoPlayer?.audioFormat?.let { format ->
            format.language?.let {
                AudioLanguageInfo(it, AudioTrackRole.fromRoleFlags(format.roleFlags), format.sampleMimeType)
            }
        }
    }

    /**
     * Collects variants for every track of each renderer of the type, including unsupported ones,
     * deduplicated by TrackVariantInfo equality; returns an empty array before tracks are mapped.
     */
    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        val resultTracks = exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->

            val allTracks = mutableSetOf<TrackVariantInfo>()

            val exoTrackType = type.toExoTrackType()

            // if no renderer matches, allTracks stays empty
            for (trackRendererIndex in 0 until mappedTrackInfo.rendererCount) {

                val trackGroups = if (exoTrackType == mappedTrackInfo.getRendererType(trackRendererIndex)) {
                    mappedTrackInfo.getTrackGroups(trackRendererIndex)
                } else {
                    continue
                }

                // Collect all formats of the matching renderer.
                for (trackGroupIndex in 0 until trackGroups.length) {
                    val trackGroup = trackGroups[trackGroupIndex]
                    for (trackIndex in 0 until trackGroup.length) {
                        val variant = buildTrackVariantInfo(type, trackGroup.getFormat(trackIndex))
                        allTracks += variant
                    }
                }
            }

            allTracks.toTypedArray().also {
                adapterLogger.trace { "availableTrackVariants() -> [${allTracks.joinToString { track -> "${track.mimeType}" }}]" }
            }

        } ?: arrayOf<TrackVariantInfo>()

        return resultTracks
    }

    /**
     * Read from the player's current parameters; null for TEXT and UNKNOWN, or when there is no
     * player.
     */
    override fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? {
        val exoTrackSelectorParameters = exoPlayer?.trackSelectionParameters

        return when(type) {

            TrackVariantInfo.Type.VIDEO -> {
                exoTrackSelectorParameters?.preferredVideoMimeTypes?.toTypedArray()
            }

            TrackVariantInfo.Type.AUDIO -> {
                exoTrackSelectorParameters?.preferredAudioMimeTypes?.toTypedArray()
            }
            else -> null
        }
    }

    /**
     * Variants without a usable language are dropped. Duplicates are merged on language, role set
     * and MIME type, so the same roles listed in a different order count as one entry.
     */
    override val availableAudioLanguages: List<AudioLanguageInfo> get() {
        return availableTrackVariants(TrackVariantInfo.Type.AUDIO).also {
            adapterLogger.trace { "availableTrackVariants(AUDIO) -> ${it.joinToString{audioInfo->"{${audioInfo.languageCode}->$audioInfo}"}}"
            }
        }.filter {

            if (it.languageCode.isBlank() || it.languageCode == TrackVariantInfo.UNKNOWN.languageCode) {
                false
            } else {
                true
            }

        }.map {

            AudioLanguageInfo(it.languageCode, it.roles, it.mimeType)

        }.distinctBy {

            Triple(it.languageCode, (it.roles ?: emptyList()).toSet(), it.mimeType)

        }.also {
            adapterLogger.trace { "getAvailableAudioLanguages() -> ${it.joinToString{audioInfo->"{${audioInfo.languageCode}->$audioInfo}"}}"
            }
        }
    }

    // Ad Player Views
    override var adPlayerViews: List<FrameLayout>? = null

    /**
     * Media session of this adapter
     */
    @UnstableApi
    override var mediaSession: MediaSession? = null

    /**
     * 0 when there is no player or the command is unavailable; uses the same 5-second cross-thread
     * read as audioVolume.
     */
    override val deviceAudioVolume: Int
        @Throws(InterruptedException::class)
        get() {
            var latestDeviceVolume = 0
            this.exoPlayer?.let { player ->

                if (player.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {

                    if (Thread.currentThread() != player.applicationLooper.thread) {
                        // Read on the player scope and wait for it for at most 5 seconds
                        val latch = CountDownLatch(1)
                        adaptedPlayerScope.launch {
                            latestDeviceVolume = player.deviceVolume
                            latch.countDown()
                        }
                        latch.await(5L, TimeUnit.SECONDS)

                    } else {
                        latestDeviceVolume = player.deviceVolume
                    }
                }
            }
            return latestDeviceVolume
        }

    /**
     * The maximum comes from the player's deviceInfo, with the same 0 default and the same
     * cross-thread read.
     */
    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() {

            var latestDeviceMaxVolume = 0
            this.exoPlayer?.let { player ->

                if (player.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {

                    if (Thread.currentThread() != player.applicationLooper.thread) {
                        // Read on the player scope and wait for it for at most 5 seconds
                        val latch = CountDownLatch(1)
                        adaptedPlayerScope.launch {
                            latestDeviceMaxVolume = player.deviceInfo.maxVolume
                            latch.countDown()
                        }
                        latch.await(5L, TimeUnit.SECONDS)

                    } else {
                        latestDeviceMaxVolume = player.deviceInfo.maxVolume
                    }
                }
            }
            return latestDeviceMaxVolume
        }

    /**
     * Includes every text group, selected or not. Formats without a language are skipped, and
     * duplicates are merged while keeping first-seen order.
     */
    override val availableSubtitleLanguages: List<String> get() {
        val languages = mutableSetOf<String>()
        val currentTracks = exoPlayer?.currentTracks ?: return languages.toList()
        currentTracks.groups.forEach { group ->
            if (group.type != C.TRACK_TYPE_TEXT) return@forEach
            val count = group.mediaTrackGroup.length
            for (i in 0 until count) {
                val language = group.mediaTrackGroup.getFormat(i).language
                language?.let { languages.add(it) }
            }
        }
        return languages.toList()
    }

    /**
     * Playlist state comes from the playlist adapter.
     */
    override val allMediaPlaylistItems: List<MediaPlaylistItem>?
        get() = exoPlayerMediaPlaylistAdapter.allMediaPlaylistItems

    override val currentMediaPlaylistItem: MediaPlaylistItem?
        get() = exoPlayerMediaPlaylistAdapter.currentMediaPlaylistItem

    override val mediaPlaylistItemCount: Int
        get() = exoPlayerMediaPlaylistAdapter.mediaPlaylistItemCount

    override val currentMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.currentMediaPlaylistItemIndex

    override val nextMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.nextMediaPlaylistItemIndex

    override val previousMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.previousMediaPlaylistItemIndex

    /**
     * The release runs asynchronously on the main scope.
     */
    @MainThread
    override fun dispose() {
        releasePlayer()
    }

    override fun clearMediaPlaylist() {
        exoPlayerMediaPlaylistAdapter.clearMediaPlaylist()
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemAt(index)
    }

    // ------------------------------------------------------------------------------------------
    // PlayerAdapter implementation List
    // ------------------------------------------------------------------------------------------

    override val rawPlayer: Any? get() = exoPlayer

    /**
     * FIT before the layout exists.
     */
    override val resizeMode: ResizeMode get() {
        return (aspectRatioFrameLayout?.resizeMode?.toPlayerResizeMode() ?: com.ixletor.vstb7.player.model.ResizeMode.FIT)
    }

    override val subtitleView: FrameLayout? get() = exoSubtitleView

    /**
     * Stores the handler and seeks the thumbnail player; the bitmap arrives later through
     * imageOutput. Without a thumbnail player, only the handler is stored.
     */
    override fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {
        this.thumbnailHandler = thumbnailHandler
        adapterLogger.trace { "getThumbnail(positionMs: $positionMs)" }

        thumbnailPlayer?.seekTo(positionMs)
    }

    override val isPlaying: Boolean get() = exoPlayer?.isPlaying ?: false

    override val isLive: Boolean get() = isLiveStream

    /**
     * False without a player, when tracks cannot be read, or when any video group is present. True
     * once a selected, supported audio group is found.
     */
    override val isPlayingAudioStream: Boolean get() {

        exoPlayer?.let { exoPlayer ->
            
            if (!exoPlayer.isCommandAvailable(Player.COMMAND_GET_TRACKS)) {
                return false
            }
            
            exoPlayer.currentTracks.let { currentTracks ->
                
                // If there's any video content, then this is a video stream, not an audio stream.
                if (currentTracks.containsType(C.TRACK_TYPE_VIDEO)) {
                    return false
                }
                
                currentTracks.groups.forEach { group ->
                    if (C.TRACK_TYPE_AUDIO == group.type) {
                        val isCurrentAudioTrackSelected = group.isSelected
                        val isCurrentAudioTrackSupported = group.isSupported
                        
                        if (isCurrentAudioTrackSupported && isCurrentAudioTrackSelected) {
                            return true
                        }
                    }
                }
            }
            
        }
        return false
    }

    override val streamInfo: StreamInformation? get() = streamInformation

    @MainThread
    override fun load() {
        // load() only prepares; playback starts with play() or through autoPlayOnLoad.
        preparePlayer()
    }

    @MainThread
    override fun pause() {
        // The paused flag lets handleLiveResume restore a live position on the next play().
        adaptedPlayerScope.launch {
            exoPlayer?.pause()
            setPlaybackPaused(true)
            // Decoders are released only while the app is in the background and the decoder
            // configuration asks for it.
            if (!isAppInForeground() && decoderConfiguration.releaseDecoderOnBackground) {
                maybeReleaseDecoder(releaseDecoder = true)
            }
        }
    }


    // ------------------------------------------------------------------------------------------
    // MediaPlaylistControllable implementation
    // ------------------------------------------------------------------------------------------

    override fun hasNextMediaPlaylistItem(): Boolean = exoPlayerMediaPlaylistAdapter.hasNextMediaPlaylistItem()

    /**
     * Delegated to the playlist adapter.
     */
    override fun hasPreviousMediaPlaylistItem(): Boolean = exoPlayerMediaPlaylistAdapter.hasPreviousMediaPlaylistItem()

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        exoPlayerMediaPlaylistAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }


    // ------------------------------------------------------------------------------------------
    // Utility Methods
    // ------------------------------------------------------------------------------------------


    fun getStreamStartUpTimeData(): StreamStartUpTimeData = streamStartUpTimeData

    /**
     * -1 without a player.
     */
    internal val videoFrameProcessingOffsetAverage: Long
        get() = exoPlayer?.getVideoFrameProcessingOffsetAverage() ?: -1L

    internal fun isAppInForeground() = isAppInForeground

    internal fun setAppInForeground(isAppInForeground: Boolean) { this.isAppInForeground = isAppInForeground }

    internal fun isPlaybackPaused() = isPlaybackPaused

    internal fun setPlaybackPaused(isPlaybackPaused: Boolean) { this.isPlaybackPaused = isPlaybackPaused }


    // ------------------------------------------------------------------------------------------
    // Listener Handlers
    // ------------------------------------------------------------------------------------------
    
    internal fun handleExoPlaybackStateChanged(playbackState: Int) {
        // Translates player states into listener events. READY prepares DRM once, stores the video
        // resolution, may build the thumbnail player and emits 102; it then emits 109 if a seek
        // was pending and 103 when the player is set to play. BUFFERING emits 106 and starts the
        // timeout. ENDED emits 105. IDLE emits 101, except during recovery.
        adapterLogger.trace { "handleExoPlaybackStateChanged(playbackState: $playbackState)" }

        when (playbackState) {
            Player.STATE_READY -> {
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

                if (isSeekPending) {
                    isSeekPending = false
                    listener.onEvent(109)
                }

                notifyRendererStarted()
            }

            Player.STATE_BUFFERING -> {
                listener.onEvent(106)
                playbackProperties.preferredBufferTimeoutMs?.let {
                    startWatchingBufferTimeout(it.toLong())
                }
            }

            Player.STATE_ENDED -> {
                listener.onEvent(105)
            }

            Player.STATE_IDLE -> {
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
            // Every state other than BUFFERING also emits 107 and cancels the timeout watch. A
            // READY after a seek therefore emits 102, 109, possibly 103, and then 107.
            listener.onEvent(107)
            stopWatchingBufferTimeout()
        }
    }

    /**
     * Delegated so the playlist adapter can track the current item.
     */
    internal fun handleMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        exoPlayerMediaPlaylistAdapter.handleMediaItemTransition(mediaItem, reason)
    }

    /**
     * Folds session stats into streamInformation. For example, 2,000,000 bps for 60000 ms and
     * 4,000,000 bps for 40000 ms over 100000 ms of play give 1,200,000 + 1,600,000 = 2,800,000.
     * Three stalls totalling 9000 ms within 1,800,000 ms give 6 stalls per hour and a ratio of
     * 0.005. A zero play time makes these doubles NaN or infinite rather than throwing.
     */
    internal fun handlePlaybackStatsReady(playbackStats: PlaybackStats) {
        val sessionDuration = playbackStats.totalPlayTimeMs.toDouble()
        val sessionDurationHours = sessionDuration / 3600000
        // The current bandwidth estimate becomes the bitrate of the segment being closed.
        currentBitrate = bandwidthMeter.bitrateEstimate
        val currentTimestamp = SystemClock.elapsedRealtime()
        // Segment durations are elapsed wall-clock time, not play time.
        bitrateSwitches.add(currentBitrate to (currentTimestamp - currentBitrateStartTimestampMs))
        var averageBitrate = 0.0
        for (pair in bitrateSwitches) {
            averageBitrate += pair.second.toDouble() / sessionDuration * pair.first.toDouble()
        }
        bitrateSwitches.clear()
        currentBitrateStartTimestampMs = currentTimestamp
        var rebufferCount = 0.0
        var rebufferRatio = 0.0
        // With no rebuffers, both rates stay 0.
        if (playbackStats.totalRebufferCount > 0) {
            rebufferRatio = playbackStats.totalRebufferTimeMs.toDouble() / sessionDuration
            rebufferCount = playbackStats.totalRebufferCount.toDouble() / sessionDurationHours
        }
        val information = streamInformation.copy(
            startupTimeMs = sessionStartupMs,
            timeWeightedIndicatedBitRate = averageBitrate,
            stallRate = rebufferCount,
            stallWaitRatio = rebufferRatio,
            totalStallTimeMs = exoAnalyticsListener.combinedPlaybackStats.totalRebufferTimeMs,
            numberOfStalls = exoAnalyticsListener.combinedPlaybackStats.totalRebufferCount,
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
        // Stored after the event, so the listener receives the new values before streamInformation
        // changes.
        streamInformation = information
    }


    /**
     * Keyed by the variant's own type.
     */
    internal fun handleActiveTrackChanged(newlySelectedTrackVariantInfo: TrackVariantInfo) {
        currentPlayingTracks[newlySelectedTrackVariantInfo.type] = newlySelectedTrackVariantInfo
    }

    /**
     * Ad cue points go out as auxiliary event 209.
     */
    internal fun handleCuePoints(adCuePoints: List<Long>) {
        listener.onAuxiliaryEvent(209, adCuePoints)
    }

    internal fun handleSeekProcessed() {
        adapterLogger.trace { "handleSeekProcessed()" }
    }

    /**
     * When suppression clears while the player is playing and READY, a Play event goes to a
     * CorePlayer listener and event 103 is emitted. A transient focus loss sends Pause. Other
     * reasons are ignored.
     */
    internal fun handleSuppressionReasonChanged(reason: Int) {
        when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                adapterLogger.info { "Playback suppression removed" }
                exoPlayer?.let { player ->
                    if (player.isPlaying && player.playbackState == Player.STATE_READY) {
                        (listener as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Play)
                        listener.onEvent(103)
                    }
                }
            }

            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                adapterLogger.info { "Playback suppressed due to transient audio focus loss" }
                (listener as? CorePlayer)?.send(PlayerEvent.RawPlayerEvent.Pause)
            }
        }
    }

    internal fun handleVideoBitrateChanged(bitrate: Long) {
        // While no bitrate is tracked yet, the change starts tracking and no segment is recorded.
        if (currentBitrate == 0L) {
            currentBitrate = bitrate
            currentBitrateStartTimestampMs = SystemClock.elapsedRealtime()
            return
        }
        val currentTimestamp = SystemClock.elapsedRealtime()
        // Closes the open segment. For example, 2,000,000 bps since 5000 with a change at 65000
        // records (2,000,000, 60000).
        bitrateSwitches.add(currentBitrate to (currentTimestamp - currentBitrateStartTimestampMs))
        currentBitrate = bitrate
        currentBitrateStartTimestampMs = currentTimestamp
    }

    /**
     * When shouldOverrideCues holds, every cue is rebuilt with line and position unset, so the
     * SubtitleView lays it out itself. Size, anchors, alignment, text and bitmap are copied from
     * the original cue.
     */
    internal fun onCues(cues: List<Cue>) {
        adapterLogger.trace { "onCues(subtitleView: ${this@ExoPlayerAdapter.exoSubtitleView})" }

        if (shouldOverrideCues(cues)) {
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
            // Set even when no override happens, so later track changes never retry the selection.
            isPreferredMimeTypeSetOnPlaybackStart = true
        }
    }

    @MainThread
    override fun play() {
        // Re-enables renderers whenever releaseDecoderOnBackground is set, handles a paused live
        // stream, and plays. It then reports a render start if the player is already READY.
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (decoderConfiguration.releaseDecoderOnBackground) {
                    maybeReleaseDecoder(releaseDecoder = false)
                }

                handleLiveResume(player)

                player.play()

                notifyRendererStarted()
            }
        }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        exoPlayerMediaPlaylistAdapter.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        exoPlayerMediaPlaylistAdapter.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    /**
     * Does nothing before setAdsContext.
     */
    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        exoPlayerIMAAdapter?.replaceAdTagParameters(adTagParameters)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    /**
     * Runs on the main scope. While an ad plays, the position is only stored; otherwise it seeks,
     * with or without a one-off preference.
     */
    @MainThread
    override fun seek(seekPositionMs: Long, seekPreference: SeekPreference?) {
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                // Seeks requested while an ad plays are kept until the ad is over
                if (player.isPlayingAd) {
                    deferredSeekPositionMs = seekPositionMs
                } else {
                    seekPreference?.let {
                        maybeSeekWithSeekPreference(seekPositionMs, it)
                    } ?: maybeSeek(seekPositionMs)
                }
            }
        }
    }

    /**
     * The flag is set before the coroutine runs. If an ad is playing, it stays set and is consumed
     * by the next maybeSeek or maybeIncrementalSeek.
     */
    override fun seekBack() {
        isIncrementalSeekBack = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    /**
     * Same flag handling as seekBack, for forward steps.
     */
    override fun seekForward() {
        isIncrementalSeekForward = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    /**
     * Delegated; the playlist adapter interprets the index and position.
     */
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerMediaPlaylistAdapter.seekTo(mediaItemIndex, positionMs)
    }

    /**
     * Jumps to the default position only for live content; for VOD it only logs a warning.
     */
    @MainThread
    override fun seekToLiveEdge() {
        adaptedPlayerScope.launch {
            if (exoPlayer != null) {
                if (isLive) {
                    exoPlayer?.seekToDefaultPosition()
                } else {
                    adapterLogger.warn { "seekToLiveEdge is not supported for VOD content " }
                }
            }
        }
    }

    /**
     * Delegated to the playlist adapter.
     */
    override fun seekToNextMediaPlaylistItem() {
        exoPlayerMediaPlaylistAdapter.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        exoPlayerMediaPlaylistAdapter.seekToPreviousMediaPlaylistItem()
    }

    /**
     * Present video ad as part of a content playback experience
     *
     * Note
     *  - Ad view is expected to be added as part of recommended working with
     *    [FrameLayout] and [AspectRatioFrameLayout]
     * ```
     *     <androidx.media3.ui.AspectRatioFrameLayout
     *          android:id="@+id/contentFrame"
     *          android:layout_width="match_parent"
     *          android:layout_height="match_parent"
     *          android:visibility="visible"
     *          app:resize_mode="fit">
     *
     *          <FrameLayout
     *              android:id="@+id/adsPlayerView"
     *              android:layout_width="match_parent"
     *              android:layout_height="match_parent"
     *              android:visibility ="gone"/>
     *        </androidx.media3.ui.AspectRatioFrameLayout>
     * ```
     *
     *  - If the [FrameLayout] for video ad rendering needs to be placed elsewhere other than the ad
     *    playback view, client is expected to pass this view via [adPlayerViews] property.
     *
     * @throws IllegalStateException if the ad request's tag URL is null
     */
    override fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        adUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) {
        check(adRequest.adTagUrl != null) {
            "Ad request's tag URL cannot be null"
        }

        // A new IMA adapter replaces any previous one. preparePlayer reads its ads loader, so this
        // call must come before load().
        val adapter = ExoPlayerIMAAdapter(this)
        adapter.setAdsContext(adRequest, adEventListener, adUIVisibilityPreference)
        this.exoPlayerIMAAdapter = adapter
    }

    @MainThread
    override fun setAudioVolume(volume: Float) {
        // Ignored without a player or when COMMAND_SET_VOLUME is unavailable.
        exoPlayer?.takeIf {
            it.isCommandAvailable(Player.COMMAND_SET_VOLUME)
        }?.run {
            // The player may only be accessed from its application looper thread
            if (Thread.currentThread() != this.applicationLooper.thread) {
                adaptedPlayerScope.launch {
                    this@run.volume = volume
                }
            } else {
                this@run.volume = volume
            }
        }
    }

    override fun setCurrentPlayingIndex(index: Int) {
        exoPlayerMediaPlaylistAdapter.setCurrentPlayingIndex(index)
    }

    override fun setDeviceAudioVolume(volume: Int) {
        // Flags of 0 request the change without extra flags. Off the application thread, the call
        // is posted to the main scope.
        exoPlayer?.takeIf {
            it.isCommandAvailable(Player.COMMAND_SET_DEVICE_VOLUME_WITH_FLAGS)
        }?.run {
            if (Thread.currentThread() != this.applicationLooper.thread) {
                adaptedPlayerScope.launch {
                    this@run.setDeviceVolume(volume, 0)
                }
            } else {
                this@run.setDeviceVolume(volume, 0)
            }
        }
    }

    @MainThread
    override fun setPlaybackRate(rateFactor: Float) {
        // Non-positive rates are dropped: 1.5 applies, while 0 or -1 does nothing.
        if (rateFactor > 0f) {
            exoPlayer?.let { player ->
                val playbackParameters = PlaybackParameters(rateFactor)
                if (Thread.currentThread() != player.applicationLooper.thread) {
                    adaptedPlayerScope.launch {
                        player.setPlaybackParameters(playbackParameters)
                    }
                } else {
                    player.setPlaybackParameters(playbackParameters)
                }
            }
        }
    }

    /**
     * Existing audio overrides are cleared first. An E-AC-3 type on a non-androidtv device selects
     * a matching track directly; anything else becomes language, role and MIME preferences.
     */
    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        exoPlayer?.run {
            adapterLogger.info { "Setting Audio Info : $audioLanguageInfo" }

            clearTrackSelectionOverrides(TrackVariantInfo.Type.AUDIO)

            val mimeType = audioLanguageInfo.mimeType
            val languageCode = audioLanguageInfo.languageCode
            val roles = audioLanguageInfo.roles

            if (mimeType != null && shouldOverrideTrackVariant(mimeType)) {
                adapterLogger.info {
                    "Language info same as current selection, forcing reselect. Language: $languageCode, Mime: $mimeType"
                }
                setDolbyAudioTrackVariant(arrayOf(mimeType), languageCode, roles)
            } else {
                setAudioTrackPreferences(this, languageCode, mimeType, roles)
            }
        }
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        exoPlayer?.run {
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setMaxVideoBitrate(maxBitrate)
                .setMinVideoBitrate(minBitrate)
                .build()
        }
    }

    /**
     * For AUDIO, an E-AC-3 first MIME type on a non-androidtv device returns right after
     * setDolbyAudioTrackVariant, so the parameters built here are not assigned on that path. TEXT
     * and UNKNOWN assign the parameters unchanged.
     */
    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        exoPlayer?.run {
            val builder = trackSelectionParameters.buildUpon()
            when (type) {
                TrackVariantInfo.Type.AUDIO -> {
                    adapterLogger.trace { "Setting Audio MimeType -  ${preferredMimeTypes.joinToString("")}" }
                    builder.clearOverridesOfType(type.toExoTrackType())
                    // Only the first preferred mime type decides whether the variant is overridden
                    val mimeType = preferredMimeTypes.firstOrNull()
                    if (mimeType != null && shouldOverrideTrackVariant(mimeType)) {
                        setDolbyAudioTrackVariant(preferredMimeTypes)
                        return
                    }

                    builder.setPreferredAudioMimeTypes(*preferredMimeTypes)
                }
                TrackVariantInfo.Type.VIDEO -> {
                    builder.setPreferredVideoMimeTypes(*preferredMimeTypes)
                    adapterLogger.trace { "Setting Video MimeType -  ${preferredMimeTypes.joinToString("")}" }
                }
                else -> Unit
            }
            trackSelectionParameters = builder.build()
        }
    }

    @Deprecated(
        "This method will be removed in a later release.",
        ReplaceWith("playerAdapter.setPreferredPeakBitrateThreshold(maxBitrate , minBitrate)"),
    )
    /**
     * Sets a maximum bitrate for audio or video only; other types are logged.
     */
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        exoPlayer?.apply {
            when (type) {
                TrackVariantInfo.Type.AUDIO -> {

                    trackSelectionParameters = trackSelectionParameters.buildUpon()
                        .setMaxAudioBitrate(peakBitrate)
                        .build()
                }

                TrackVariantInfo.Type.VIDEO -> {
                    trackSelectionParameters = trackSelectionParameters.buildUpon()
                        .setMaxVideoBitrate(peakBitrate)
                        .build()
                }

                else -> adapterLogger.warn { unsupportedBitrateThresholdMessage(type) }
            }
        }
    }

    /**
     * Only the preference changes; a disabled text type stays disabled.
     */
    override fun setPreferredSubtitleLanguage(languageCode: String) {
        exoPlayer?.apply {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setPreferredTextLanguage(languageCode)
                .build()
        }
    }

    /**
     * For video or audio, NONE clears the overrides. For TEXT, NONE disables text entirely, a
     * known language becomes the preference and re-enables text, and an UNKNOWN language selects
     * undetermined-language tracks and overrides by id. The UNKNOWN type is only logged.
     */
    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        exoPlayer?.apply {
            adapterLogger.trace { settingTrackMessage(variantInfo) }
            when (type) {
                TrackVariantInfo.Type.VIDEO -> {
                    if (variantInfo == NONE) {
                        clearTrackSelectionOverrides(type)
                    } else {
                        setTrackSelectionOverride(type, variantInfo)
                    }
                }

                TrackVariantInfo.Type.AUDIO -> {
                    if (variantInfo == NONE) {
                        clearTrackSelectionOverrides(type)
                    } else {
                        setTrackSelectionOverride(type, variantInfo)
                    }
                }

                TrackVariantInfo.Type.TEXT -> {
                    when (variantInfo) {
                        NONE -> {
                            trackSelectionParameters = trackSelectionParameters.buildUpon()
                                .setPreferredTextLanguage(null)
                                .setTrackTypeDisabled(type.toExoTrackType(), true)
                                .build()
                            clearTrackSelectionOverrides(type)
                            currentPlayingTracks[type] = NONE
                        }

                        else -> {
                            if (variantInfo.languageCode != UNKNOWN.languageCode) {
                                trackSelectionParameters = trackSelectionParameters.buildUpon()
                                    .setPreferredTextLanguage(variantInfo.languageCode)
                                    .setTrackTypeDisabled(type.toExoTrackType(), false)
                                    .build()
                            } else {
                                trackSelectionParameters = trackSelectionParameters.buildUpon()
                                    .setSelectUndeterminedTextLanguage(true)
                                    .setPreferredTextLanguage(UNKNOWN.languageCode)
                                    .setTrackTypeDisabled(type.toExoTrackType(), false)
                                    .build()
                                setTrackSelectionOverride(type, variantInfo)
                            }
                        }
                    }

                }

                TrackVariantInfo.Type.UNKNOWN -> {
                    adapterLogger.error { trackSelectionUnsupportedMessage() }
                }
            }
        }
    }

    /**
     * Repeat, shuffle and index changes are delegated to the playlist adapter.
     */
    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        exoPlayerMediaPlaylistAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    /**
     * Posted to the UI handler because it changes a view.
     */
    override fun setResizeMode(resizeMode: ResizeMode) {
        exoUIHandler.post {
            applyResizeMode(resizeMode)
        }
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?,
    ) {
        exoPlayerMediaPlaylistAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    /**
     * Kept locally so shouldOverrideCues can react to it, and forwarded for caption styling.
     */
    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
        this.subtitleBottomMarginPosition = subtitleBottomMarginPosition
        exoCaptionSettingsSelector.setSubtitleBottomMarginPosition(subtitleBottomMarginPosition)
    }

    /**
     * Casts exoRenderingView to SurfaceView, so it may only be called when the view is one.
     */
    internal fun setVideoSurfaceView() {
        exoRenderingView?.let {
            adapterLogger.info { setVideoSurfaceViewSurfaceMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoSurfaceView(it as SurfaceView)
                    adapterLogger.info { setVideoSurfaceViewSuccessMessage() }
                } else {
                    adapterLogger.error { setVideoSurfaceViewFailureMessage() }
                }
            }
        }
    }

    /**
     * Same as setVideoSurfaceView, but for a TextureView.
     */
    internal fun setVideoTextureView() {
        exoRenderingView?.let {
            adapterLogger.info { setVideoTextureViewSurfaceMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoTextureView(it as TextureView)
                    adapterLogger.info { setVideoTextureViewSuccessMessage() }
                } else {
                    adapterLogger.error { setVideoTextureViewFailureMessage() }
                }
            }
        }
    }

    /**
     * Stops progress ticks first; without a player, event 101 is emitted directly.
     */
    @MainThread
    override fun stop() {
        adaptedPlayerScope.launch {
            stopPlaybackProgressNotifier()
            exoPlayer?.apply {
                stop()
            } ?: kotlin.run {
                // Without a player there is nothing to stop; report event 101 to the listener.
                listener.onEvent(101)
            }
        }
    }

    /**
     * Detaches a SurfaceView from the player and leaves the view in place.
     */
    internal fun unsetVideoSurfaceView() {
        exoRenderingView?.let {
            adapterLogger.info { unsetVideoSurfaceViewSurfaceMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoSurfaceView(null)
                    adapterLogger.info { unsetVideoSurfaceViewSuccessMessage() }
                } else {
                    adapterLogger.error { unsetVideoSurfaceViewFailureMessage() }
                }
            }
        }
    }

    /**
     * Same as unsetVideoSurfaceView, but for a TextureView.
     */
    internal fun unsetVideoTextureView() {
        exoRenderingView?.let {
            adapterLogger.info { unsetVideoTextureViewSurfaceMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoTextureView(null)
                    adapterLogger.info { unsetVideoTextureViewSuccessMessage() }
                } else {
                    adapterLogger.error { unsetVideoTextureViewFailureMessage() }
                }
            }
        }
    }

    /**
     * Delegates to the interface's default implementation.
     */
    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        super<PlayerAdapter>.updateMediaMetadata(mediaMetadata)
    }

    /**
     * The data is kept in two places: the field returned by getStreamStartUpTimeData and the copy
     * inside streamInformation.
     */
    fun updateStreamStartUpTimeData(data: StreamStartUpTimeData) {
        this.streamStartUpTimeData = data
        streamInformation = streamInformation.copy(
            streamStartUpTimeData = data
        )
    }

    /**
     * Handles a [PlaybackException] from ExoPlayer, either starting a recovery attempt
     * or passing the resulting [Error] on.
     */
    internal fun handleExoPlayerError(exception: PlaybackException) {
        val isWidevine = drmScheme == DRMScheme.WIDEVINE
        val error = exception.toError(appContext, isWidevine)
        if (continueRecovery(exception, error)) {
            // For example, the first error is stored under key 0 and the count becomes 1. The
            // second error closes key 0, stores key 1, and the count becomes 2.
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlayerRecoveryAttempt()
            if (playerRecoveryErrorCount > 0) {
                playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.endTimeMs =
                    SystemClock.elapsedRealtime()
            }
            playerRecoveryErrorCount++
            playerRecoveryError = error
            playbackRecoveryStarted()
            return
        }
        // The error is not retryable, or the retries are used up, so it is reported as an error.
        maybeThrowError(error)
    }

    /**
     * Holds the handler and the adapter weakly, so a pending post does not keep the adapter alive.
     * Each run reports progress, playback type and stream information, then posts itself again.
     * The chain stops when stopPlaybackProgressNotifier removes it or when the handler is gone.
     */
    class ExoProgressNotifier(
        handler: Handler,
        player: ExoPlayerAdapter,
        private val updateIntervalInMillis: Long,
    ) : Runnable {
        private val weakHandler = WeakReference(handler)
        private val weakPlayer = WeakReference(player)

        override fun run() {
            weakPlayer.get()?.notifyCurrentPlaybackProgress()
            weakPlayer.get()?.notifyCurrentPlaybackType()
            weakPlayer.get()?.notifyCurrentStreamInformation()
            weakHandler.get()?.postDelayed(this, updateIntervalInMillis)
        }
    }
}

// ####################
// ### DEFAULT LOGGER
// ####################
internal val defaultAdapterLogger: Logger by lazy {
    // Created on first use, with the adapter tag, call-site prefixes and the default verbosity.
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(EXO_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/**
 * Shared tag for the default logger and for BASE_MEDIA_SESSION_ID.
 */
internal const val EXO_ADAPTER_TAG = "EXO_ADAPTER"

/**
 * The tag value matches the tag given to the adapter's own SurfaceView.
 */
private const val VIDEO_SURFACE_TAG = "QPVideoRenderingSurface"
private const val BASE_MEDIA_SESSION_ID = "$EXO_ADAPTER_TAG" + "_MEDIA_SESSION"
private const val SECOND_POSITION_IN_LAYOUT: Int = 1

/**
 * 3,600,000 ms per hour, the same divisor handlePlaybackStatsReady uses for stalls per hour.
 */
private const val HR_TO_MS_CONVERSION_FACTOR = 3_600_000L
private const val DEFAULT_TIMER_INTERVAL_MS = 1_000L

/**
 * In seconds; it matches the wait used by the cross-thread getters.
 */
private const val THREAD_SYNC_TIMEOUT = 5L

private const val MIN_PLAYBACK_RATE = 0.0f
private const val MAX_PLAYBACK_RATE = 1.0f
