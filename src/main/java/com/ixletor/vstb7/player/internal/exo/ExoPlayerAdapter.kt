package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.AdViewProvider
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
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
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.internal.exo.analytics.ExoPlaybackStatsListener
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.live.BehindLiveWindowPositionMonitor
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.createHttpDataSourceFactory
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * ExoPlayer based [PlayerAdapter]. The constructor wires up the player's collaborators,
 * listeners, track selection, load control and image output.
 */
@UnstableApi
class ExoPlayerAdapter(
        private val playbackLooper: Looper?,
        private val contentURL: String,
        private val mediaType: MediaType,
        private val licenseURL: String?,
        private val drmScheme: DRMScheme,
        private val downloadID: String,
        private val appContext: Context,
        private val userAgent: String?,
        private var playbackProperties: PlaybackProperties,
        private val listener: PlayerAdapter.Listener,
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
        private var repeatPlaybackOnStreamEnd: Boolean,
        private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
        private val decoderConfiguration: DecoderConfiguration,
        private val adapterLogger: Logger,
        private val excludeMediaSession: Boolean,
        private val preloadConfiguration: PlaylistPreloadConfiguration?
) : PlayerAdapter, MediaPlaylistControllable {

    private var playerRecoveryErrorCount: Int = 0
    private var playerRecoveryError: Error? = null
    private var isPlayerInErrorRecoveryFlow: Boolean = false

    // Adapter attributes
    /** Determine whether seek is pending or not */
    private var isSeekPending = false
    /** Determine whether live stream or not */
    private var isLiveStream = false
    /** Determine whether player is paused or not */
    private var isPlaybackPaused = false
    @Volatile
    private var isPlayingAd = false
    private var thumbnailPlayer: ExoPlayer? = null
    /** Receives the thumbnails produced by [imageOutput] */
    internal var thumbnailHandler: ((Bitmap) -> Unit)? = null

    /** Contains the stream id */
    private var streamId: String? = null

    private var deferredSeekPositionMs = 0L
    private var contentPosition = 0L
    private var currentBitrate = 0L
    private var currentBitrateStartTimestampMs = 0L

    /** Contains the DefaultLoadControl used to build exo player */
    private var exoLoadControl: DefaultLoadControl

    // DRM attributes
    /** Default instance of DefaultDrmSessionManager for DRM support */
    private var drmSessionManager: DefaultDrmSessionManager? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy

    // ExoPlayer instances and listeners
    /** Instance of ExoPlayer used to play media */
    private var exoPlayer: ExoPlayer? = null
    private val exoPlayerListener: ExoPlayerListener
    private val exoPlayerComponentListener: ExoPlayerComponentListener
    private val playbackProgressNotifier: Runnable

    private var preferredSeekParameters: SeekParameters = SeekParameters.DEFAULT

    private val exoAnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)

    /**
     * With history kept off (false), stats are aggregated without storing a per-event history.
     */
    private val exoAnalyticsListener =
        PlaybackStatsListener(false, ExoPlaybackStatsListener(this, adapterLogger))

    private var streamInformation = StreamInformation()

    // Views and Renderring objects
    private var exoRenderingFrame: FrameLayout? = null
    private var exoSubtitleView: SubtitleView? = null
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var exoRenderingView: View? = null
    private var exoRenderingSurface: Surface? = null
    /**
     * Created eagerly from appContext, so it exists before any rendering view is attached.
     */
    private var exoRenderingFrameParent: FrameLayout = FrameLayout(appContext)
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    private var streamStartUpTimeData = StreamStartUpTimeData()
    private var exoCaptionSettingsSelector = ExoCaptionSettingsSelector()
    private var isAppInForeground = true
    private var isPreferredMimeTypeSetOnPlaybackStart: Boolean = false
    private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo> = mutableMapOf()
    private var sessionLoadStartTimestampMs: Long = 0L
    private var isIncrementalSeekForward: Boolean = false
    private var isIncrementalSeekBack: Boolean = false
    private var sessionStartupMs: Long = -1L

    private var mediaSource: MediaSource? = null

    // Service and listener classes objects
    private val exoUIHandler: Handler
    internal val adaptedPlayerScope: CoroutineScope

    private var httpDataSourceFactory: HttpDataSource.Factory
    private var subtitleBottomMarginPosition: Int = -1
    private var behindLiveWindowPositionMonitor: BehindLiveWindowPositionMonitor? = null
    private var livePlaybackSpeedControl: DefaultLivePlaybackSpeedControl
    private var mediaSession: MediaSession? = null
    private val defaultPreferredAudioMimeTypes = arrayOf("audio/eac3-joc", "audio/eac3")
    private var adsViewProvider: AdViewProvider? = null
    private var adPlayerViews: List<FrameLayout>? = null
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    private var exoMediaSourceFactory: DefaultMediaSourceFactory
    private val bandwidthMeter: DefaultBandwidthMeter
    private val exoTrackSelector: DefaultTrackSelector
    private var isHandlingPlaylist: Boolean = false
    private var isPlaylistPreloadRequired: Boolean = false
    private var latestWindow: Timeline.Window? = null
    private var drmPrepared = false
    private val imageOutput: ImageOutput
    private var bitrateSwitches: MutableList<Pair<Long, Long>> = mutableListOf()
    private val playerRecoveryAttempts: MutableMap<Int, PlayerRecoveryAttempt> = mutableMapOf()
    private val recoverablePlayerErrors = mapOf(
        520 to "400208",
        525 to "40020D",
        526 to "40020E",
        527 to "40020F"
    )

    init {
        // A target of -1 (C.LENGTH_UNSET) makes the load control derive its byte target from the
        // selected tracks. With size not yielding to time, loading stops once that byte target is
        // reached even if the minimum buffer duration is not yet met.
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
        // Sets the minimum number of retries for a failed loadable before its error is raised.
        loadErrorHandlingPolicy = DefaultLoadErrorHandlingPolicy(
            playbackProperties.preferredMinLoadableRetryCount)
        exoUIHandler = Handler(Looper.getMainLooper())
        // SupervisorJob lets one failing child coroutine fail alone, leaving the scope and its
        // other children running; Dispatchers.Main runs every launched block on the UI thread.
        adaptedPlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        exoPlayerListener = ExoPlayerListener(this, adapterLogger, listener)
        exoPlayerComponentListener = ExoPlayerComponentListener(this, adapterLogger, listener)
        // Progress is reported on the main thread about every 1000 ms.
        playbackProgressNotifier = ExoProgressNotifier(
            exoUIHandler, this, TimeUnit.SECONDS.toMillis(1L))
        httpDataSourceFactory = createHttpDataSourceFactory(
            appContext,
            networkStack,
            playbackProperties.preferredConnectTimeoutMs,
            playbackProperties.preferredReadTimeoutMs,
            userAgent,
            customHeaders)
        // Fallback speed bounds apply only when the live media does not declare its own. Each
        // rebuffer raises the target live offset by the given increment.
        livePlaybackSpeedControl = DefaultLivePlaybackSpeedControl.Builder()
            .setFallbackMaxPlaybackSpeed(playbackProperties.preferredFallbackMaxPlaybackSpeed)
            .setFallbackMinPlaybackSpeed(playbackProperties.preferredFallbackMinPlaybackSpeed)
            .setTargetLiveOffsetIncrementOnRebufferMs(
                playbackProperties.preferredTargetLiveOffsetIncrementOnRebufferMs)
            .build()

        val defaultDrmSessionManagerProvider: DefaultDrmSessionManagerProvider =
            DefaultDrmSessionManagerProvider()
        // DRM license requests go through the same HTTP factory as media, so they share its user
        // agent, custom headers and timeouts.
        defaultDrmSessionManagerProvider.setDrmHttpDataSourceFactory(httpDataSourceFactory)
        // DefaultDataSource serves local and content URIs itself and sends only http(s) URIs to
        // httpDataSourceFactory.
        val dataSourceFactory: DefaultDataSource.Factory =
            DefaultDataSource.Factory(appContext, httpDataSourceFactory)
        exoMediaSourceFactory =
            DefaultMediaSourceFactory(appContext)
                .setDataSourceFactory(dataSourceFactory)
                .setDrmSessionManagerProvider(defaultDrmSessionManagerProvider)

        val bandwidthBuilder = DefaultBandwidthMeter.Builder(appContext)
        // Without a preferred value, the meter keeps its own initial estimate for the current
        // network type.
        playbackProperties.preferredInitialNetworkBandwidth?.let {
            bandwidthBuilder.setInitialBitrateEstimate(it.toLong())
        }
        bandwidthMeter = bandwidthBuilder.build()

        // Each unset property falls back to a fixed value. For example, with
        // preferredBandwidthFraction unset, a 10 Mbps estimate lets tracks up to about 7 Mbps be
        // chosen. Quality rises only after 10000 ms is buffered and drops once less than 25000 ms
        // remains.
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

        val trackSelectionParametersBuilder =
            DefaultTrackSelector.Parameters.Builder()
                .setTunnelingEnabled(playbackProperties.tunnelingMode)
        playbackProperties.preferredMaxBitrate?.let { trackSelectionParametersBuilder.setMaxVideoBitrate(it.toInt()) }
        playbackProperties.preferredMinBitrate?.let { trackSelectionParametersBuilder.setMinVideoBitrate(it.toInt()) }
        // The selector is built with default parameters, and the next line replaces them. Min and
        // max video bitrate are applied only when set; otherwise the library defaults stay.
        exoTrackSelector = DefaultTrackSelector(appContext, trackSelectionFactory)
        exoTrackSelector.parameters = trackSelectionParametersBuilder.build()

        // Computed once here; later changes to the playlist adapter's items do not update this
        // flag.
        if (exoPlayerMediaPlaylistAdapter.mediaPlaylistItems != null) {
            isHandlingPlaylist = true
        }

        // As with isHandlingPlaylist, this reflects the preload configuration only at construction
        // time.
        if (exoPlayerMediaPlaylistAdapter.preloadConfiguration != null) {
            isPlaylistPreloadRequired = true
        }

        imageOutput = object : ImageOutput {
            override fun onImageAvailable(presentationTimeUs: Long, bitmap: Bitmap) {
                // ImageOutput callbacks may arrive off the main thread, so the bitmap is handed on
                // through the main-thread scope; thumbnailHandler is read when the coroutine runs,
                // not when the image arrives.
                adaptedPlayerScope.launch {
                    thumbnailHandler?.invoke(bitmap)
                }
            }

            override fun onDisabled() {
                // Releasing and clearing thumbnailPlayer on the main-thread scope keeps it from
                // racing other main-thread uses of that field.
                adaptedPlayerScope.launch {
                    thumbnailPlayer?.release()
                    thumbnailPlayer = null
                }
            }
        }
    }
}
