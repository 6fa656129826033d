package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import androidx.annotation.MainThread
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.info.playback.StreamStartUpTimeData
import com.ixletor.vstb7.player.internal.exo.error.toError
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.TrackVariantInfo.Companion.NONE
import com.ixletor.vstb7.player.model.TrackVariantInfo.Companion.UNKNOWN
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@UnstableApi
@Suppress("TooManyFunctions")
class ExoPlayerAdapter : PlayerAdapter, MediaPlaylistControllable {

    data class PlayerRecoveryAttempt(
        val startTimeMs: Long = SystemClock.elapsedRealtime(),
        var endTimeMs: Long? = null,
    )

    constructor(
        looper: Looper? = null,
        streamUrl: String,
        mediaType: MediaType,
        drmLicenseUrl: String,
        drmScheme: DRMScheme,
        drmLicenseCertificateUrl: String = streamUrl,
        context: Context,
        streamId: String? = null,
        playbackProperties: PlaybackProperties,
        listener: PlayerAdapter.Listener,
        networkStack: NetworkStack,
        mediaMetadata: MediaMetadata,
        textLanguagesWhitelist: Array<String>,
        audioLanguagesWhitelist: Array<String>,
        externalPlaybackId: String? = null,
        audioLanguageInfo: AudioLanguageInfo? = null,
        seekPreference: SeekPreference? = null,
        renderingView: View? = null,
        renderingSurface: Surface? = null,
        exoCaptionSettingsProxy: Map<ExoCaptionSetting, Any?>? = null,
        enableTunneling: Boolean,
        exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter,
        decoderConfiguration: DecoderConfiguration,
        logger: Logger = defaultAdapterLogger,
        preload: Boolean,
        preloadConfiguration: PlaylistPreloadConfiguration? = null
    ) {
        /**
         * Only the application context is kept, so an Activity passed in is not retained by the
         * adapter.
         */
        this.appContext = context.applicationContext

        this.drmScheme = drmScheme
        this.streamId = streamId
        this.listener = listener

        this.exoPlayerMediaPlaylistAdapter = exoPlayerMediaPlaylistAdapter

        this.adapterLogger = logger

        this.adaptedPlayerScope = MainScope()

        this.exoCaptionSettingsSelector = ExoCaptionSettingsSelector(listener).apply {
            setCaptionSettings(exoCaptionSettingsProxy)
        }

        /**
         * Created before streamInformation, which holds this same instance.
         */
        this.streamStartUpTimeData = DefaultStreamStartUpTimeData()

        this.subtitleBottomMarginPosition = playbackProperties.bottomMarginPosition

        this.currentPlayingTracks = mutableMapOf<TrackVariantInfo.Type, TrackVariantInfo>()

        this.playerRecoveryAttempts = mutableMapOf()

        this.streamInformation = StreamInformation(
            mimeType = if (mediaType == MediaType.DASH)
                MimeTypes.APPLICATION_MPD else MimeTypes.APPLICATION_M3U8,
            seekable = seekPreference !is SeekPreference.LIVE,
            networkStack = networkStack,
            drmScheme = drmScheme.drmScheme,
            playerSpecificType = PlayerSpecificType.EXO_PLAYER to exoPlayerVersion,
            streamStartUpTimeData = streamStartUpTimeData,
        )

        /**
         * UI work always goes to the main looper, independent of the looper argument.
         */
        this.exoUIHandler = Handler(Looper.getMainLooper())
    }

    private val playerRecoveryAttempts: MutableMap<Int, PlayerRecoveryAttempt>
    private var playerRecoveryError: Error? = null
    private var playerRecoveryErrorCount = 0
    private var streamId: String? = null
    private val drmScheme: DRMScheme
    private val appContext: Context
    private var repeatPlaybackOnStreamEnd = false
    private var subtitleBottomMarginPosition = 0
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter
    private val adapterLogger: Logger
    internal var exoPlayer: ExoPlayer? = null
    private var exoRenderingView: View? = null
    private var exoCaptionSettingsSelector: ExoCaptionSettingsSelector
    internal var streamInformation: StreamInformation
    private val exoUIHandler: Handler
    private val adaptedPlayerScope: CoroutineScope
    var streamStartUpTimeData: StreamStartUpTimeData
    private val currentPlayingTracks: MutableMap<TrackVariantInfo.Type, TrackVariantInfo>

    @Deprecated(
        "This method will be removed in a later release.",
        ReplaceWith("playerAdapter.setPreferredPeakBitrateThreshold(maxBitrate , minBitrate)"),
    )
    /**
     * Only AUDIO and VIDEO map to a bitrate cap. Other types are just logged. With no player yet,
     * nothing is stored.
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

                else -> adapterLogger.warn { peakBitrateThresholdMessage(type) }
            }
        }
    }

    /**
     * Does nothing while exoPlayer is null, so the preference is not remembered for a later
     * player.
     */
    override fun setPreferredSubtitleLanguage(languageCode: String) {
        exoPlayer?.apply {
            trackSelectionParameters = trackSelectionParameters.buildUpon()
                .setPreferredTextLanguage(languageCode)
                .build()
        }
    }

    override fun setPreferredTrackVariant(
        type: TrackVariantInfo.Type,
        variantInfo: TrackVariantInfo
    ) {
        exoPlayer?.apply {
            adapterLogger.trace { trackVariantMessage(variantInfo) }
            when (type) {
                TrackVariantInfo.Type.VIDEO -> {
                    // NONE removes the override and returns video selection to the player's own
                    // choice.
                    if (variantInfo == NONE) {
                        clearTrackSelectionOverrides(type)
                    } else {
                        setTrackSelectionOverride(type, variantInfo)
                    }
                }

                TrackVariantInfo.Type.AUDIO -> {
                    // NONE removes the override and returns audio selection to the player's own
                    // choice.
                    if (variantInfo == NONE) {
                        clearTrackSelectionOverrides(type)
                    } else {
                        setTrackSelectionOverride(type, variantInfo)
                    }
                }

                TrackVariantInfo.Type.TEXT -> {
                    when (variantInfo) {
                        NONE -> {
                            // Turning captions off clears the preferred language, disables the
                            // text track type, drops any override and records NONE as the playing
                            // text track.
                            trackSelectionParameters = trackSelectionParameters.buildUpon()
                                .setPreferredTextLanguage(null)
                                .setTrackTypeDisabled(type.toExoTrackType(), true)
                                .build()
                            clearTrackSelectionOverrides(type)
                            currentPlayingTracks[type] = NONE
                        }

                        else -> {
                            // With a known language, a preference is enough and the player picks
                            // the matching track, so no override is set.
                            if (variantInfo.languageCode != UNKNOWN.languageCode) {
                                trackSelectionParameters = trackSelectionParameters.buildUpon()
                                    .setPreferredTextLanguage(variantInfo.languageCode)
                                    .setTrackTypeDisabled(type.toExoTrackType(), false)
                                    .build()
                            } else {
                                // Without a usable language, a preference cannot single out the
                                // track, so undetermined languages are allowed and the exact
                                // variant is forced with an override.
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
                    adapterLogger.error { unknownTrackVariantMessage() }
                }
            }
        }
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        exoPlayerMediaPlaylistAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setRepeatPlaybackOnStreamEnd(repeatPlaybackOnStreamEnd: Boolean) {
        this.repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd
    }

    override fun setResizeMode(resizeMode: ResizeMode) {
        // View changes must run on the main thread, so the resize is posted there whatever thread
        // calls this.
        exoUIHandler.post {
            applyResizeMode(this, resizeMode)
        }
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?,
    ) {
        exoPlayerMediaPlaylistAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun setStreamId(streamId: String?) {
        this.streamId = streamId
    }

    override fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {
        this.subtitleBottomMarginPosition = subtitleBottomMarginPosition
        exoCaptionSettingsSelector.setSubtitleBottomMarginPosition(subtitleBottomMarginPosition)
    }

    internal fun setVideoSurfaceView() {
        exoRenderingView?.let {
            adapterLogger.info { videoSurfaceViewMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    // The rendering view must be a SurfaceView here; the cast throws otherwise.
                    setVideoSurfaceView(it as SurfaceView)
                    adapterLogger.info { videoSurfaceSetMessage() }
                } else {
                    adapterLogger.error { videoSurfaceSetFailedMessage() }
                }
            }
        }
    }

    internal fun setVideoTextureView() {
        exoRenderingView?.let {
            adapterLogger.info { videoTextureViewMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    // The rendering view must be a TextureView here; the cast throws otherwise.
                    setVideoTextureView(it as TextureView)
                    adapterLogger.info { videoTextureSetMessage() }
                } else {
                    adapterLogger.error { videoTextureSetFailedMessage() }
                }
            }
        }
    }

    @MainThread
    override fun stop() {
        // Runs on the main dispatcher, so stop returns before the player stops. Progress
        // notifications are halted before the player itself.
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

    internal fun unsetVideoSurfaceView() {
        exoRenderingView?.let {
            adapterLogger.info { unsetVideoSurfaceViewMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoSurfaceView(null)
                    adapterLogger.info { unsetVideoSurfaceSetMessage() }
                } else {
                    adapterLogger.error { unsetVideoSurfaceFailedMessage() }
                }
            }
        }
    }

    internal fun unsetVideoTextureView() {
        exoRenderingView?.let {
            adapterLogger.info { unsetVideoTextureViewMessage(it) }
            exoPlayer?.apply {
                if (isCommandAvailable(Player.COMMAND_SET_VIDEO_SURFACE)) {
                    setVideoTextureView(null)
                    adapterLogger.info { unsetVideoTextureSetMessage() }
                } else {
                    adapterLogger.error { unsetVideoTextureFailedMessage() }
                }
            }
        }
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        // super<PlayerAdapter> selects the PlayerAdapter default implementation.
        super<PlayerAdapter>.updateMediaMetadata(mediaMetadata)
    }

    fun updateStreamStartUpTimeData(data: StreamStartUpTimeData) {
        this.streamStartUpTimeData = data
        // StreamInformation is replaced through copy, so both fields must be updated together to
        // stay in step.
        streamInformation = streamInformation.copy(
            streamStartUpTimeData = data
        )
    }

    /**
     * Handles a [PlaybackException] from ExoPlayer, either starting a recovery attempt
     * or passing the resulting [Error] on.
     */
    internal fun handleExoPlayerError(exception: PlaybackException) {
        // Errors are mapped knowing whether Widevine is in use, so the same exception can produce
        // a different Error depending on the DRM scheme.
        val isWidevine = drmScheme == DRMScheme.WIDEVINE
        val error = exception.toError(appContext, isWidevine)
        if (continueRecovery(exception, error)) {
            // Attempts are keyed by how many came before, so the first recovery is stored at 0.
            // This must run before the count is incremented.
            playerRecoveryAttempts[playerRecoveryErrorCount] = PlayerRecoveryAttempt()
            // Starting a new attempt closes the one before it. On the second error, attempt 1
            // starts and attempt 0 gets its end time. The latest attempt stays open until another
            // error arrives.
            if (playerRecoveryErrorCount > 0) {
                playerRecoveryAttempts[playerRecoveryErrorCount - 1]?.endTimeMs =
                    SystemClock.elapsedRealtime()
            }
            playerRecoveryErrorCount++
            playerRecoveryError = error
            // A recoverable error is kept in playerRecoveryError and not reported; only errors
            // that continueRecovery rejects reach maybeThrowError.
            playbackRecoveryStarted()
            return
        }
        maybeThrowError(error)
    }

    class ExoProgressNotifier(
        handler: Handler,
        player: ExoPlayerAdapter,
        private val updateIntervalInMillis: Long,
    ) : Runnable {
        /**
         * Weak references keep a pending runnable from holding the adapter or handler alive. Once
         * either is collected, the matching step is skipped.
         */
        private val weakHandler = WeakReference(handler)
        private val weakPlayer = WeakReference(player)

        override fun run() {
            // Each call re-reads the weak reference, so the player can be collected partway
            // through and the remaining notifications are then skipped.
            weakPlayer.get()?.notifyCurrentPlaybackProgress()
            weakPlayer.get()?.notifyCurrentPlaybackType()
            weakPlayer.get()?.notifyCurrentStreamInformation()
            // The runnable reposts itself after each run, so notifications repeat every
            // updateIntervalInMillis until the handler is gone or the callback is removed from it.
            weakHandler.get()?.postDelayed(this, updateIntervalInMillis)
        }
    }
}
