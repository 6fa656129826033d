/*
 * Implements the player on top of a PlayerAdapter that is built lazily. Most queries and playlist
 * or track calls are forwarded straight to that adapter. load, play, pause, seek and stop, along
 * with the adapter's numbered playback events, become PlayerEvent values fed to a state machine.
 * Each transition runs in a main-dispatcher coroutine under a mutex, and listeners hear
 * onStateChange only when the resulting state differs. The class also tracks stream timing, builds
 * a thumbnail preview once VOD playback has started, loads WebVTT thumbnail metadata, pauses video
 * when the app goes to the background, and can cap video bitrate when frame processing falls
 * behind.
 */
package com.ixletor.vstb7.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.util.maxSupportedSecuredDecoders
import com.ixletor.vstb7.player.internal.preview.ThumbnailPreview
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import com.ixletor.vstb7.security.checkSecurityPolicies
import com.ixletor.vstb7.util.AppLifecycleEventCallback
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import com.ixletor.vstb7.util.State
import com.ixletor.vstb7.util.StateMachine
import com.ixletor.vstb7.util.WebVTTThumbnailMetadata
import com.ixletor.vstb7.util.WebVTTThumbnailMetadataParser
import com.ixletor.vstb7.util.getThumbnailURL
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tag stamped on every line written through defaultCorePlayerLogger.
 */
const val CORE_PLAYER_TAG = "CORE_PLAYER"

/**
 * Built on first access from the platform factory. The adapter is handed null instead of this
 * shared instance (see playerAdapter), so only a logger supplied by the caller reaches it.
 */
val defaultCorePlayerLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory()
        .loggerWith {
            tag(CORE_PLAYER_TAG)
            prefixCallSiteInfo(true)
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }
}

/**
 *
 * The internal [Player] implementation
 *
 */
@UnstableApi
internal open class CorePlayer(
    playbackLooper: Looper? = null,
    override val contentURL: String,
    mediaType: MediaType,
    licenseURL: String? = null,
    drmScheme: DRMScheme,
    downloadID: String = contentURL,
    private val mediaPlaylistItems: List<MediaPlaylistItem>? = null,
    private val appContext: Context,
    internal val playerLogger: Logger,
    userAgent: String? = null,
    override val playbackProperties: PlaybackProperties = PlaybackProperties(),
    private val thumbnailPreviewURL: String? = null,
    private val maxConcurrentThumbnailDownloads: Int? = null,
    private val thumbnailPreviewConfig: ThumbnailPreviewConfig? = null,
    private val allowPlaybackOnInsecureDevice: Boolean,
    private val additionalSecurityPolicy: List<Int>,
    private val repeatPlaybackOnStreamEnd: Boolean,
    networkStack: NetworkStack,
    mediaMetadata: MediaMetadata? = null,
    preferredAudioMimeTypes: Array<String>? = null,
    preferredVideoMimeTypes: Array<String>? = null,
    preferredSubtitleLanguage: String? = null,
    preferredAudioLanguage: AudioLanguageInfo? = null,
    seekPreference: SeekPreference? = null,
    renderingView: View? = null,
    renderingSurface: Surface? = null,
    customHeaders: Map<String, String>? = null,
    listener: Player.Listener? = null,
    decoderConfiguration: DecoderConfiguration,
    enableBackgroundAudioPlayback: Boolean = false,
    playerNotificationProperties: PlayerNotificationProperties? = null,
    excludeMediaSession: Boolean,
    preloadConfiguration: PlaylistPreloadConfiguration? = null
) : AdComposedPlayer, PlayerAdapter.Listener {


    // Listeners are held weakly, so a listener no longer referenced elsewhere stops getting
    // callbacks. Its cleared entry stays in the queue until removeListener prunes it. The
    // concurrent queue can be iterated while another thread adds or removes entries.
    private val listeners = ConcurrentLinkedQueue<WeakReference<Player.Listener>>()
    // Same weak, concurrent scheme as listeners, used for the network, stream and metadata info
    // callbacks.
    private val auxiliaryListeners = ConcurrentLinkedQueue<WeakReference<Player.AuxiliaryListener>>()
    // A plain mutable list, which is why forEachAdEventListener iterates over an array copy
    // instead of the live list.
    override val adListeners: MutableList<WeakReference<AdEventListener>> = mutableListOf()
    // Main-dispatcher scope used for state transitions, listener callbacks and WebVTT downloads.
    // SupervisorJob keeps one failed child from cancelling the others.
    private val corePlayerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    // Serialises state machine transitions between send() coroutines that were launched
    // concurrently.
    private val mutex = Mutex()

    @Deprecated("Use registerAdListener/unregisterAdListener functions instead")
    override var adEventListener: AdEventListener? = null

    override var adSessionId: String? = null
        get() = null

    override var omEventObserver: OpenMeasurementEventObserver? = null

    // Consulted by onKeyResponseRequired. While it is null, key requests complete with an empty
    // response and no error.
    override var drmDelegate: DRMDelegate? = null

    // Only a non-empty list replaces the stored cue points, so an empty update from event 209
    // keeps the previous ones.
    override var cuePoints: List<Long> = emptyList()
        set(value) {
            if (value.isNotEmpty()) field = value //Ignore if it empty list
        }

    // First accessed while stateMachine is initialised, so the adapter is created during
    // construction. With background audio enabled, an audio adapter is built without any of the
    // stream arguments. Otherwise the full configuration is passed, with this instance as its
    // listener and a null logger when playerLogger is the shared default.
    override val playerAdapter: PlayerAdapter by lazy {
        if (enableBackgroundAudioPlayback) {
            PlayerAdapterFactory().createAudioAdapter()
        } else PlayerAdapterFactory().createAdapter(
            playbackLooper,
            contentURL,
            mediaType,
            licenseURL,
            drmScheme,
            downloadID,
            mediaPlaylistItems,
            appContext,
            userAgent,
            playbackProperties,
            repeatPlaybackOnStreamEnd,
            this,
            networkStack,
            mediaMetadata,
            preferredAudioMimeTypes,
            preferredVideoMimeTypes,
            preferredSubtitleLanguage,
            preferredAudioLanguage,
            seekPreference,
            renderingView,
            renderingSurface,
            playerLogger.takeUnless { it === defaultCorePlayerLogger },
            customHeaders,
            decoderConfiguration,
            excludeMediaSession,
            preloadConfiguration
        )
    }

    // Built over the same queue that addListener fills; listeners is declared above so it exists
    // by now. Reading playerAdapter here is what triggers the lazy adapter creation.
    private val stateMachine: StateMachine<PlayerContext, PlayerState, PlayerEvent> =
        playerStateMachine(PlayerContext(playerAdapter, listeners, playerLogger))
    override val playerContext: com.ixletor.vstb7.player.model.PlayerContext =
        com.ixletor.vstb7.player.model.PlayerContext.MAIN

    override var subtitleBottomMarginPosition: Int = 0
        set(value) {
            playerAdapter.setSubtitleBottomMarginPosition(value)
        }

    // All four timing fields start as C.TIME_UNSET and are refreshed by each progress event (104)
    // in onEvent.
    override var currentTimeInWindowMs: Long = C.TIME_UNSET
    override var currentEpochTimeMs: Long = C.TIME_UNSET
    override var currentWindowDurationMs: Long = C.TIME_UNSET
    // Distance behind the live edge; progress events set it to 0 for non-live streams.
    override var currentOffsetFromLiveEdgeMs = C.TIME_UNSET

    // Created at most once, from a progress event, for VOD when thumbnailPreviewURL is set. After
    // that getThumbnail reads from it, and each state change pushes the new playback state into
    // it.
    private var thumbnailPreview: ThumbnailPreview? = null

    // Thumbnails from the WebVTT document of the item set last; null while none are loaded.
    @Volatile
    private var webVTTThumbnails: List<WebVTTThumbnailMetadata>? = null

    // Created on render start (event 103), and only for live streams. When present, it records
    // timeline transitions and enriches the stream info sent to auxiliary listeners.
    internal var playbackSessionStats: PlaybackSessionStats? = null

    // Assigned in init from the STATE_EMPTY transition. Afterwards only send() replaces it, and it
    // does so while holding the mutex.
    private var currentState: com.ixletor.vstb7.util.State<*>

    // Kept so that the same callback instance can be unregistered when the player is disposed
    // (event 110).
    private var appLifecycleEventCallback: AppLifecycleEventCallback? = null
    // Non-null only when playbackProperties.monitorVFPO is true.
    internal var videoFrameProcessingOffsetMonitor: VideoFrameProcessingOffsetMonitor? = null

    // By the time init runs the adapter already exists, because stateMachine needed it. The
    // initial state must be assigned before any state getter is read.
    init {
        // Device capability loading runs asynchronously on the main scope, and no result is stored
        // here.
        corePlayerScope.launch { loadDeviceCapabilities() }
        // At construction only the first playlist item's WebVTT metadata is fetched.
        mediaPlaylistItems?.firstOrNull()?.let { loadWebVTTThumbnails(it) }
        listener?.let { addListener(it) }
        // This lock covers only the initial transition; later transitions are guarded by the
        // coroutine mutex in send().
        synchronized(this) {
            currentState = stateMachine.transition(com.ixletor.vstb7.util.State.STATE_EMPTY, "")
        }
        playerLogger.trace { "currentState = $currentState" }

        /** Activate the adapter if it is an Audio only player */
        if (playerAdapter is AudioContentMediaControllerAdapter) {
            (playerAdapter as AudioContentMediaControllerAdapter).activateAdapter(
                this,
                mediaPlaylistItems,
                playbackProperties,
                playerNotificationProperties
            )
        } else {
            // Players that are not audio-only register for app lifecycle callbacks, which keep an
            // ExoPlayer adapter told whether the app is in the foreground.
            appLifecycleEventCallback = object : AppLifecycleEventCallback {
                override fun onAppBackground() {
                    playerLogger.trace { "onAppBackground" }
                    // Audio streams keep playing in the background, and a player that is not
                    // currently playing is left alone.
                    if (!playerAdapter.isPlayingAudioStream && playerAdapter.isPlaying) {
                        // Pause non-audio playback while the app is in the background
                        pause()
                    }
                    // Only an ExoPlayerAdapter receives the foreground flag; for other adapters
                    // these callbacks only log.
                    when (playerAdapter) {
                        is ExoPlayerAdapter -> (playerAdapter as ExoPlayerAdapter).setAppInForeground(
                            false
                        )

                        else -> {}
                    }
                }

                override fun onAppForeground() {
                    playerLogger.trace { "onAppForeground" }
                    when (playerAdapter) {
                        is ExoPlayerAdapter -> (playerAdapter as ExoPlayerAdapter).setAppInForeground(
                            true
                        )

                        else -> {}
                    }
                }

                // An app pause is reported to the adapter the same way as going to the background.
                override fun onAppPaused() {
                    playerLogger.trace { "onAppPaused" }
                    when (playerAdapter) {
                        is ExoPlayerAdapter -> (playerAdapter as ExoPlayerAdapter).setAppInForeground(
                            false
                        )

                        else -> {}
                    }
                }

                // An app resume is reported the same way as returning to the foreground.
                override fun onAppResumed() {
                    playerLogger.trace { "onAppResumed" }
                    when (playerAdapter) {
                        is ExoPlayerAdapter -> (playerAdapter as ExoPlayerAdapter).setAppInForeground(
                            true
                        )

                        else -> {}
                    }
                }
            }
            appLifecycleEventCallback?.let {
                AppProcessLifecycleObserver.registerAppLifecycleEventCallback(it)
            }
        }
        // The monitor keeps a reference to this player. Event 102 makes it order the video
        // variants, and event 206 makes it adapt the bitrate.
        if (playbackProperties.monitorVFPO) {
            videoFrameProcessingOffsetMonitor = VideoFrameProcessingOffsetMonitor(this)
        }
    }

    // Returns an Error only when playback on insecure devices is disallowed and the security
    // policy check fails. When insecure devices are allowed, the check is not run at all and null
    // is returned. load, play and seek call this before acting.
    private fun checkForJailbreak(): Error? {
        if (!allowPlaybackOnInsecureDevice) {
            return when (val result = checkSecurityPolicies(appContext, additionalSecurityPolicy)) {
                is Result.Failure -> Error.create(4194833, "Aborting Playback, Jailbreak device detected. Reason: ${result.value}")
                is Result.Success -> null
            }
        }
        return null
    }

    // Each optional setting is applied only when it is non-null, so the builder's defaults stand
    // for anything missing. The preview is built with currentWindowDurationMs as it is at the
    // moment of the call. That is why onEvent creates it only after a progress event has stored
    // the window duration.
    private fun createThumbnailPreview(
        appContext: Context,
        thumbnailPreviewURL: String,
        maxConcurrentThumbnailDownloads: Int?,
        thumbnailPreviewConfig: ThumbnailPreviewConfig?,
        playerInitialPositionMs: Long?
    ): ThumbnailPreview {
        val thumbnailPreviewBuilder = ThumbnailPreview.Builder(thumbnailPreviewURL)
            .apply { thumbnailPreviewConfig?.let { noOfColumns(it.noOfColumns) } }
            .apply { thumbnailPreviewConfig?.let { noOfRows(it.noOfRows) } }
            .apply { thumbnailPreviewConfig?.let { thumbnailHeight(it.thumbnailHeight) } }
            .apply { thumbnailPreviewConfig?.let { thumbnailWidth(it.thumbnailWidth) } }
            .apply { thumbnailPreviewConfig?.let { keyframeDuration(it.keyframeDurationMs) } }
            .apply {
                maxConcurrentThumbnailDownloads?.let {
                    maxConcurrentThumbnailDownloads(it)
                }
            }
            .apply { thumbnailPreviewConfig?.isPrefetchRequired?.let { prefetchRequired(it) } }
            .apply {
                thumbnailPreviewConfig?.shouldDeleteFromDiskOnExit?.let {
                    shouldDeleteFromDiskOnExit(
                        it
                    )
                }
            }
            .apply {
                playerInitialPositionMs?.let {
                    playerInitialPositionMs(it)
                }
            }

        return thumbnailPreviewBuilder.build(appContext, currentWindowDurationMs)
    }

    // Iterates over an array snapshot, so an action may register or unregister ad listeners
    // without disturbing the loop. Cleared weak references are skipped.
    internal fun forEachAdEventListener(action: (AdEventListener) -> Unit) {
        for (listener in adListeners.toTypedArray()) {
            listener.get()?.let {
                action(it)
            }
        }
    }

    // Walks the concurrent queue directly, since its iterator tolerates adds and removals during
    // the walk. Cleared references are skipped here, not removed.
    internal fun forEachAuxiliaryListener(action: (Player.AuxiliaryListener) -> Unit) {
        val iterator: Iterator<WeakReference<Player.AuxiliaryListener>> = auxiliaryListeners.iterator()
        while (iterator.hasNext()) {
            val listener: Player.AuxiliaryListener? = iterator.next().get()
            listener?.let {
                action(it)
            }
        }
    }

    // Same walk as forEachAuxiliaryListener, over the player listeners. Each action runs on the
    // thread that called this method.
    internal fun forEachPlayerListener(action: (Player.Listener) -> Unit) {
        val iterator: Iterator<WeakReference<Player.Listener>> = listeners.iterator()
        while (iterator.hasNext()) {
            val listener: Player.Listener? = iterator.next().get()
            listener?.let {
                action(it)
            }
        }
    }

    // Prefers the latest ExoPlayer window's default position as the live edge. It falls back to
    // the window duration when the adapter is not an ExoPlayerAdapter or has no window. Example: a
    // default position of 60000 ms and a current time of 55000 ms give an offset of 5000 ms.
    private val playerLiveOffset: Long
        get() {
            val liveOffset = if (playerAdapter is ExoPlayerAdapter) {
                val window = (playerAdapter as ExoPlayerAdapter).latestWindow
                window?.defaultPositionMs
            } else null
            val latestSeekableWindowPosition = liveOffset ?: currentWindowDurationMs
            return latestSeekableWindowPosition - currentTimeInWindowMs
        }

    /**
     * Handle Playback abort error
     */
    override fun abort(error: Error) {
        // The abort goes through the state machine like the other user events, rather than being
        // reported to listeners directly.
        send(PlayerEvent.UserEvent.Abort(error))
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return playerAdapter.activeTrackVariant(type)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        auxiliaryListeners.add(WeakReference(listener))
    }

    override fun addListener(listener: Player.Listener) {
        listeners.add(WeakReference(listener))
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        playerAdapter.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        playerAdapter.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return playerAdapter.availableMimeType(type);
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return playerAdapter.availableTrackVariants(type)
    }

    override fun clearMediaPlaylist() {
        playerAdapter.clearMediaPlaylist()
    }

    override val activeAudioLanguage: AudioLanguageInfo? get() {
        return playerAdapter.activeAudioLanguage
    }

    override val adInsertionType: AdInsertionType? get() {
        return null;
    }

    override val adPlayerViews: List<FrameLayout>? get() {
        return playerAdapter.adPlayerViews
    }

    override val allMediaPlaylistItems: List<MediaPlaylistItem>? get() {
        return playerAdapter.allMediaPlaylistItems
    }

    override var audioVolume: Float get() {
        return playerAdapter.audioVolume;
    }

    set(volume) {
        // A volume of exactly 0 is routed through audioVolumeMuted; any other value goes to the
        // adapter unchanged.
        if (volume == 0f) {
            audioVolumeMuted = true
        } else {
            playerAdapter.setAudioVolume(volume)
        }
    }

    // Muted means the adapter reports a volume of exactly 0. Unmuting sets the volume to 1 instead
    // of restoring an earlier level.
    override var audioVolumeMuted: Boolean get() {
        return playerAdapter.audioVolume == 0f
    }

    set(value) {
        if (value) {
            playerAdapter.setAudioVolume(0f)
        } else {
            playerAdapter.setAudioVolume(1f)
        }
    }

    override val availableAudioLanguages: List<AudioLanguageInfo> get() {
        return playerAdapter.availableAudioLanguages
    }

    override val availableSubtitleLanguages: List<String> get() {
        return playerAdapter.availableSubtitleLanguages
    }

    override val bufferingState: BufferingState get() {
        // Takes the first active value of the BUFFERING dimension. requireNotNull throws
        // IllegalArgumentException if the current state has no such entry.
        return requireNotNull(currentState.valueMap[PlayerState.BUFFERING]) { "bufferingState cannot be null" }
            .activeValues()[0] as BufferingState
    }

    override val captionSettingsSelector: CaptionSettingsSelector get() {
        return playerAdapter.captionSettingSelector
    }

    override val currentMediaPlaylistItem: MediaPlaylistItem? get() {
        return playerAdapter.currentMediaPlaylistItem
    }

    // The Throws annotation lets Java callers catch the InterruptedException that the adapter
    // getter declares; the same applies to the annotated members below.
    @get:Throws(InterruptedException::class)
    override val currentMediaPlaylistItemIndex: Int get() {
        return playerAdapter.currentMediaPlaylistItemIndex
    }

    @get:Throws(InterruptedException::class)
    override val deviceAudioMaxVolume: Int get() {
        return playerAdapter.deviceAudioMaxVolume
    }

    @get:Throws(InterruptedException::class)
    override var deviceAudioVolume: Int get() {
        return playerAdapter.deviceAudioVolume
    }

    set(value) {
        playerAdapter.setDeviceAudioVolume(value)
    }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean): Int {
        // Answered from decoder capabilities through maxSupportedSecuredDecoders, not from the
        // adapter.
        return maxSupportedSecuredDecoders(mimeType, tunnelingMode)
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return playerAdapter.getMediaPlaylistItemAt(index)
    }

    override val mediaPlaylistItemCount: Int get() {
        return playerAdapter.mediaPlaylistItemCount
    }

    @get:Throws(InterruptedException::class)
    override val nextMediaPlaylistItemIndex: Int get() {
        return playerAdapter.nextMediaPlaylistItemIndex
    }

    override var playbackRateFactor: Float get() {
        return playerAdapter.playbackRate;
    }

    set(rateFactor) {
        playerAdapter.setPlaybackRate(rateFactor)
    }

    override val playbackState: PlaybackState get() {
        // Same lookup as bufferingState, applied to the PLAYBACK dimension.
        return requireNotNull(currentState.valueMap[PlayerState.PLAYBACK]) { "playbackState cannot be null" }
            .activeValues()[0] as PlaybackState
    }

    override val playerView: FrameLayout? get() {
        return playerAdapter.playerView
    }

    override var preferredAudioMimeTypes: Array<String>? get() {
        return playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.AUDIO)
    }

    set(value) {
        // Assigning null is ignored, which keeps the adapter's current audio preference; the video
        // setter below behaves the same.
        value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.AUDIO, it) }
    }

    override var preferredVideoMimeTypes: Array<String>? get() {
        return playerAdapter.getPreferredMimeTypes(TrackVariantInfo.Type.VIDEO)
    }

    set(value) {
        value?.let { playerAdapter.setPreferredMimeTypes(TrackVariantInfo.Type.VIDEO, it) }
    }

    @get:Throws(InterruptedException::class)
    override val previousMediaPlaylistItemIndex: Int get() {
        return playerAdapter.previousMediaPlaylistItemIndex
    }

    override val rawPlayer: Any? get() {
        return playerAdapter.rawPlayer
    }

    override var resizeMode: ResizeMode get() {
        return playerAdapter.resizeMode;
    }

    set(value) {
        playerAdapter.setResizeMode(value)
    }

    override val seekingState: SeekingState get() {
        // Same lookup as bufferingState, applied to the SEEKING dimension.
        return requireNotNull(currentState.valueMap[PlayerState.SEEKING]) { "seekingState cannot be null" }
            .activeValues()[0] as SeekingState
    }

    override val streamInformation: StreamInformation? get() {
        return playerAdapter.streamInfo
    }

    override val subtitleView: FrameLayout? get() {
        return playerAdapter.subtitleView
    }

    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit) {
        // If thumbnailPreview is initiated using the thumbnailPreviewURL then get the thumbnail using the same
        thumbnailPreview?.getThumbnail(positionMs, thumbnailHandler)
            // else get thumbnail details from player adapter.
            ?: playerAdapter.getThumbnail(positionMs, thumbnailHandler)
    }

    @Throws(InterruptedException::class)
    override fun hasNextMediaPlaylistItem(): Boolean {
        return playerAdapter.hasNextMediaPlaylistItem()
    }

    @Throws(InterruptedException::class)
    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return playerAdapter.hasPreviousMediaPlaylistItem()
    }

    override val isLive: Boolean
        get() = playerAdapter.isLive
    override val isPlayingAd: Boolean
        get() = playerAdapter.isPlayingAd

    override fun load() {
        // The security check runs before listeners hear the LOAD action. On failure, listeners get
        // onError and no state machine event is sent.
        val securityError = checkForJailbreak()
        if (securityError != null) {
            forEachPlayerListener { it.onError(securityError) }
        } else {
            forEachPlayerListener { it.onPlayerAction(PlayerAction.LOAD) }
            send(PlayerEvent.UserEvent.Load)
        }
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        playerAdapter.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun onAdEvent(event: Int, params: Any?) {
        // Ad events are handed to dispatchAdEvent on the main scope, so ad listeners run on the
        // main thread whichever thread raised the event.
        corePlayerScope.launch {
            dispatchAdEvent(event, params)
        }
    }

    override fun onAuxiliaryEvent(event: Int, params: Any?) {
        // Auxiliary events get the same main-scope hand-off as ad events.
        corePlayerScope.launch {
            dispatchAuxiliaryEvent(event, params)
        }
    }

    override fun onError(error: Error) {
        // Adapter errors become a PlaybackError event for the state machine instead of going to
        // listeners directly.
        send(PlayerEvent.PlaybackEvent.PlaybackError(error))
    }

    override fun onEvent(
        event: Int,
        lArg1: Long,
        lArg2: Long,
        lArg3: Long,
        sArg1: String,
        sArg2: String
    ) {
        playerLogger.trace { "Event Type: $event" }

        // Codes not listed below are ignored, apart from the trace line above.
        when (event) {
            102 -> {
                // The monitor takes its snapshot of video variants on ready, before later stream
                // info events (206) ask it to adapt.
                videoFrameProcessingOffsetMonitor?.orderAvailableVideoVariants()
                send(PlayerEvent.PlaybackEvent.PlaybackReady)
            }

            103 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackRenderStart)
                // Session stats are created once, for live streams only, on the first render
                // start.
                if (isLive && playbackSessionStats == null)
                    playbackSessionStats = PlaybackSessionStats()
            }

            101 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackIdle)
            }

            104 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackProgress(lArg1, lArg2))
                // The three long arguments are stored as position in window, window duration and
                // epoch time, in that order.
                currentTimeInWindowMs = lArg1
                currentWindowDurationMs = lArg2
                currentEpochTimeMs = lArg3
                // The live offset uses the window duration just stored. For example, a 60000 ms
                // window, a position of 58000 ms and no ExoPlayer window give 2000 ms.
                currentOffsetFromLiveEdgeMs = if (isLive) playerLiveOffset else 0

                // Reads the state as last committed. The PlaybackProgress event sent above is
                // applied asynchronously, so it may not be reflected yet. The preview is created
                // at most once, and only for VOD with a positive position, STARTED state, no ad
                // playing and a configured URL.
                if (!isLive && currentTimeInWindowMs > 0 && playbackState == PlaybackState.STARTED) {
                    if (thumbnailPreview == null && !isPlayingAd) {
                        playerLogger.trace { "Current window duration = $currentWindowDurationMs" }
                        thumbnailPreviewURL?.let {
                            thumbnailPreview = createThumbnailPreview(
                                appContext,
                                it,
                                maxConcurrentThumbnailDownloads,
                                thumbnailPreviewConfig,
                                playbackProperties.initialStartTimeMs
                            )
                        }
                    }
                }
                // Progress reaches listeners on the main scope, after the timing fields above have
                // been updated.
                corePlayerScope.launch {
                    forEachPlayerListener {
                        it.onProgressUpdate(lArg1, lArg2)
                    }
                }
            }

            105 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackEnded)
            }

            106 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackBufferingStart)
            }

            107 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackBufferingEnd)
            }

            108 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackSeekStart)
            }

            109 -> {
                send(PlayerEvent.PlaybackEvent.PlaybackSeekEnd)
            }

            110 -> {
                send(PlayerEvent.PlaybackEvent.PlayerDisposed)
                // On disposal the lifecycle callback is unregistered, so app lifecycle changes
                // stop reaching this player.
                appLifecycleEventCallback?.let {
                    AppProcessLifecycleObserver.unregisterAppLifecycleEventCallback(it)
                }
            }
        }
    }

    // Forwards the request to drmDelegate. On failure the callback gets an empty array and the
    // error; on success it gets the returned data, or an empty array if none came back. When no
    // delegate is set, it completes at once with an empty array and no error.
    override fun onKeyResponseRequired(
        assetURL: String,
        request: DRMKeyRequest,
        callback: Callback<ByteArray, Error>,
    ) {
        val delegate = drmDelegate;
        delegate?.onKeyResponseRequired(
            assetURL,
            request
        ) { data: ByteArray?, error: Error? ->
            error?.let {
                defaultCorePlayerLogger.error { "error occurred in getting key response $error" }
                // Error codes 517 and 518 are known license errors; any other code is logged as unexpected.
                if (error.componentErrorCode != 517 &&
                    error.componentErrorCode != 518) {
                    defaultCorePlayerLogger.warn { "Unexpected DRM error code: ${error.componentErrorCode} Error: $error" }
                }
                callback.complete(ByteArray(0), error)
            } ?: callback.complete(data ?: ByteArray(0), null)
        } ?: callback.complete(ByteArray(0), null)
    }

    override fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {
        // Logs the recovery payload, then forwards the status to each listener that is still
        // referenced.
        defaultCorePlayerLogger.info { "Playback Recovery Status: ${recoveryStatus.reportingEventPayload}" }
        this.forEachPlayerListener { it.onPlaybackRecoveryStatus(recoveryStatus) }
    }

    override fun onPlayerViewAvailable(playerView: FrameLayout) {
        forEachPlayerListener { it.onPlayerViewAvailable(playerView) }
    }

    override fun onRawPlayerReady() {
        forEachPlayerListener { it.onRawPlayerReady() }
    }

    override fun pause() {
        // Unlike play, load and seek, pause does not run the security check; stop does not either.
        forEachPlayerListener { it.onPlayerAction(PlayerAction.PAUSE) }
        send(PlayerEvent.UserEvent.Pause)
    }

    override fun play() {
        // Same guard as load: a failed security check sends onError and skips both the PLAY action
        // and the state machine event.
        val securityError = checkForJailbreak()
        if (securityError != null) {
            forEachPlayerListener { it.onError(securityError) }
        } else {
            forEachPlayerListener { it.onPlayerAction(PlayerAction.PLAY) }
            send(PlayerEvent.UserEvent.Play)
        }
    }

    override fun registerAdListener(listener: AdEventListener) {
        super.registerAdListener(listener)
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        // Removes every entry for this listener, duplicates included, and also prunes any cleared
        // weak references.
        auxiliaryListeners.removeIf { it.get() == null || it.get() == listener }
    }


    override fun removeListener(listener: Player.Listener) {
        // Same pruning as removeAuxiliaryListener, applied to the player listeners.
        listeners.removeIf { it.get() == null || it.get() == listener }
    }

    override fun removeMediaPlaylistItem(index: Int) {
        playerAdapter.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        playerAdapter.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        // Only an explicit seek is security-checked; seekBack, seekForward and seekToLiveEdge send
        // their events without the check.
        val securityError = checkForJailbreak()
        if (securityError != null) {
            forEachPlayerListener { it.onError(securityError) }
        } else {
            send(PlayerEvent.UserEvent.Seek(seekPoint, seekPreference))
        }
    }

    override fun seekBack() {
        send(PlayerEvent.UserEvent.SeekBack)
    }

    override fun seekForward() {
        send(PlayerEvent.UserEvent.SeekForward)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        // Item-index seeks and playlist navigation go straight to the adapter, bypassing the state
        // machine.
        playerAdapter.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        send(PlayerEvent.UserEvent.SeekToLiveEdge)
    }

    override fun seekToNextMediaPlaylistItem() {
        playerAdapter.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        playerAdapter.seekToPreviousMediaPlaylistItem()

    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        // Session stats, when present, record the transition before listeners receive the event.
        playbackSessionStats?.onStreamTimelineTransition(
            streamTimelineEvent,
            streamTimelineMetadata
        )
        forEachPlayerListener {
            it.onEventReceived(
                streamTimelineEvent,
                suggestedAction,
                streamTimelineMetadata
            )
        }
    }

    // Each call launches its own main-scope coroutine. The transition is made under the mutex, and
    // the preview and listeners are told only when the new state differs from the one read before
    // locking.
    internal fun send(event: Any) {
        playerLogger.trace { "Event: $event" }
        corePlayerScope.launch {
            val state = currentState
            val transitionedState = mutex.withLock {
                currentState = stateMachine.transition(currentState, event)
                currentState
            }

            // Compared with equals, so an event that leaves the state unchanged produces no
            // callback.
            if (transitionedState != state) {
                val newState = PlayerStateInfo.from(transitionedState)
                playerLogger.trace { "State changed from: ${PlayerStateInfo.from(state)} to $newState" }
                // The thumbnail preview receives each new playback state before listeners are
                // notified.
                thumbnailPreview?.playbackState = newState.playbackState
                forEachPlayerListener {
                    it.onStateChange(
                        newState.playbackState,
                        newState.bufferingState,
                        newState.seekingState
                    )
                }
            }
        }
    }

    override fun setCurrentPlayingIndex(index: Int) {
        playerAdapter.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        playerAdapter.setMediaPlaylistItem(mediaPlaylistItem)
        // Replacing the item also restarts WebVTT thumbnail loading for the new item.
        loadWebVTTThumbnails(mediaPlaylistItem)
    }

    private fun loadWebVTTThumbnails(mediaPlaylistItem: MediaPlaylistItem) {
        // Clears the old metadata first, so getThumbnailUrl returns null until the new document
        // has been downloaded and parsed. An item without a webVttURL leaves the list null.
        webVTTThumbnails = null
        mediaPlaylistItem.advancedConfiguration?.webVttURL?.let { url ->
            corePlayerScope.launch {
                // A failed download or parse leaves the list null.
                webVTTThumbnails = WebVTTThumbnailMetadataParser.downloadAndParseWebVTTContent(url).first
            }
        }
    }

    // Returns null while no WebVTT metadata is loaded; otherwise looks up the entry for positionMs
    // in the loaded list.
    override fun getThumbnailUrl(positionMs: Long): String? =
        webVTTThumbnails?.let { getThumbnailURL(positionMs, it) }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        playerAdapter.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        playerAdapter.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredMimeTypes(
        type: TrackVariantInfo.Type,
        preferredMimeTypes: Array<String>
    ) {
        // Runs the interface's default implementation before forwarding the preference to the
        // adapter.
        super.setPreferredMimeTypes(type, preferredMimeTypes)
        playerAdapter.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    @Deprecated(
        "Method will be removed in later releases.",
        replaceWith = ReplaceWith("playerAdapter.setPreferredPeakBitrateThreshold(Int, Int)")
    )
    override fun setPreferredPeakBitrateThreshold(
        type: TrackVariantInfo.Type,
        peakBitrate: Int
    ) {
        playerAdapter.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        playerAdapter.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        playerAdapter.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        playerAdapter.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
        playerAdapter.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun stop() {
        // Listeners hear the STOP action before the event is queued for the state machine.
        forEachPlayerListener { it.onPlayerAction(PlayerAction.STOP) }
        send(PlayerEvent.UserEvent.Stop)
    }

    override fun unregisterAdListener(listener: AdEventListener) {
        super.unregisterAdListener(listener)
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        playerAdapter.updateMediaMetadata(mediaMetadata)
    }

    override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) {
        // Runs the suspending lookup on the IO dispatcher. The result comes back through a
        // main-scope coroutine and showThumbnail, so onThumbnailReady runs on the main thread.
        corePlayerScope.launch(Dispatchers.IO) {
            getThumbnail(positionMs) {
                corePlayerScope.launch {
                    callback.showThumbnail(it)
                }
            }
        }
    }

    /**
     * State Information holder for Player
     */
    data class PlayerStateInfo(
        val playbackState: PlaybackState,
        val bufferingState: BufferingState,
        val seekingState: SeekingState
    ) {
        companion object {
            /**
             * Extracts the first active value of each of the three dimensions. If any dimension is
             * missing, requireNotNull throws.
             */
            fun from(state: com.ixletor.vstb7.util.State<*>): PlayerStateInfo {
                val playbackState = requireNotNull(state.valueMap[PlayerState.PLAYBACK]).activeValues()[0] as PlaybackState
                val bufferingState = requireNotNull(state.valueMap[PlayerState.BUFFERING]).activeValues()[0] as BufferingState
                val seekingState = requireNotNull(state.valueMap[PlayerState.SEEKING]).activeValues()[0] as SeekingState
                return PlayerStateInfo(playbackState, bufferingState, seekingState)
            }
        }

        override fun toString(): String =
            "\nplayback: $playbackState, buffering: $bufferingState, seeking: $seekingState"
    }

    /**
     * This class dynamically limits the available maximum video bit rate of the Player.
     * It caps the preferred bit rate to the second highest video variant when the received VFPO is
     * at or below the start of the configured VFPO monitoring range.
     *
     */
    class VideoFrameProcessingOffsetMonitor(private val player: Player) {
        /**
         * Video variants sorted by ascending bitrate. The list is null until
         * orderAvailableVideoVariants runs on playback ready.
         */
        private var videoVariants: List<TrackVariantInfo>? = null
        /**
         * Nothing resets this flag, so the cap is applied at most once per monitor.
         */
        private var variantCapped: Boolean = false

        fun orderAvailableVideoVariants() {
            videoVariants = player.availableTrackVariants(TrackVariantInfo.Type.VIDEO).sortedBy { it.bitRate }
        }

        /**
         * Example: with variant bitrates 100000, 500000 and 900000, and a VFPO at or below the
         * range start, the thresholds become a maximum of 500000 and a minimum of 100000. A
         * negative average is logged, and -1 skips adaptation entirely.
         */
        fun adaptMaxBitRateOnLowVideoFrameProcessingOffset(streamInfo: StreamInformation) {
            val vfpo = streamInfo.videoFrameProcessingOffsetAverage
            if (vfpo < 0) defaultCorePlayerLogger.info { "VFPO Monitor: VFPO value $vfpo" };
            if (proceedWithBitRateAdaptation(vfpo)) {
                val vfpoMonitoringRange = player.playbackProperties.vfpoMonitoringRange
                if (!variantCapped && vfpo <= vfpoMonitoringRange.first) {
                    player.playerAdapter.setPreferredBitrateThresholds(
                        videoVariants!![videoVariants!!.size - 2].bitRate,
                        videoVariants!!.first().bitRate
                    )
                    variantCapped = true
                    defaultCorePlayerLogger.info { "Video Variant Caped Due to Low VFPO, max bitrate: ${videoVariants!![videoVariants!!.size - 2].bitRate}" }

                }
            }
        }

        /**
         * Adaptation needs an ordered variant list with at least two entries, so that index size -
         * 2 exists, and a VFPO other than -1.
         */
        private fun proceedWithBitRateAdaptation(vfpo: Long): Boolean {
            return videoVariants?.let {
                it.size >= 2 && vfpo != -1L
            } ?: false
        }
    }
}
