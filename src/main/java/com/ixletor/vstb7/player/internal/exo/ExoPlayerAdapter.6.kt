package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.MainThread
import androidx.annotation.RestrictTo
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.PlaybackStats
import androidx.media3.exoplayer.analytics.PlaybackStatsListener
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlayerAdapter.Listener
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.buildDRMSessionManager as buildExoDRMSessionManager
import com.ixletor.vstb7.player.internal.exo.util.buildTrackVariantInfo
import com.ixletor.vstb7.player.internal.exo.util.createDataSource
import com.ixletor.vstb7.player.internal.exo.util.getDroppedToKeyframeCount
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.Triple

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Adapts ExoPlayer to PlayerAdapter and MediaPlaylistControllable. Instances come only from
 * Builder, so initialize() always runs before use.
 */
@UnstableApi
class ExoPlayerAdapter private constructor(
        internal val contentURL : String,
        licenseURL : String?,
        mediaType: MediaType,
        drmScheme: DRMScheme,
        playbackProperties : PlaybackProperties,
        preferredVideoMimeTypes: Array<String>?,
        preferredAudioMimeTypes: Array<String>?,
        context: Context,
        listener: Listener?,
        playerLogger: Logger?,
        downloadID : String,
        isUnifiedResourceLocator : Boolean,
        userAgent : String?
) : PlayerAdapter, MediaPlaylistControllable {

    private val mediaType : MediaType = MediaType.fromMediaURL(contentURL, mediaType)
    /**
     * Inside this initializer, mediaType names the constructor parameter, not the property
     * resolved on the line above. The next line reads this.mediaType explicitly.
     */
    private val licenseURL : String? = if (isUnifiedResourceLocator) mediaType.licenseURLFromCustomURL(contentURL, licenseURL) else licenseURL
    /**
     * Must stay below the mediaType property, since properties initialize in declaration order.
     * When independentSegmentDRM holds for the resolved type, the requested scheme is replaced by
     * CLEARKEY.
     */
    private val drmScheme : DRMScheme = if (independentSegmentDRM(this.mediaType)) DRMScheme.CLEARKEY else drmScheme
    /**
     * The Builder only fills in a null id, so an empty id is regenerated from contentURL here.
     */
    private val downloadID : String = if (TextUtils.isEmpty(downloadID)) Util.generateDownloadId(contentURL) else downloadID
    internal val appContext : Context = context.applicationContext
    private val userAgent : String? = userAgent
    /**
     * A no-op listener stands in for null, so callers never need a null check.
     */
    internal val listener : Listener = listener ?: object : Listener {}
    override var playbackProperties : PlaybackProperties = playbackProperties

    private val preferredVideoMimeTypes : Array<String>? = preferredVideoMimeTypes

    private val preferredAudioMimeTypes : Array<String>? = preferredAudioMimeTypes

    /**
     * Receives this while later properties are still unassigned, so its constructor must not read
     * them from the adapter.
     */
    private val exoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(this)

    /**
     * A no-op logger stands in for null, for the same reason.
     */
    internal val adapterLogger : Logger = playerLogger ?: object : Logger {}

    private val exoAnalyticsListener : PlaybackStatsListener

    internal val exoUIHandler : Handler = Handler(Looper.getMainLooper())

    internal val adaptedPlayerScope : CoroutineScope = MainScope()

    private var loadErrorHandlingPolicy : LoadErrorHandlingPolicy
            = AdoptiveLoadErrorHandlingPolicy(adapterLogger)

    /**
     * Handler for player component listener of exo media player
     */
    private val exoPlayerComponentListener: ExoPlayerComponentListener = ExoPlayerComponentListener(this, {Runnable {postFocusChange(false)}})

    internal var exoRenderingFrameParent : FrameLayout

    private var exoRenderingFrame : FrameLayout? = null

    internal var exoRenderingView : View? = null

    internal var exoPlayer : ExoPlayer? = null

    /**
     * Getter for the latest volume of the media player
     */
    override val audioVolume : Float
        get() {
            // Stays 0 when there is no player, the command is unavailable, or the read times out.
            var latestPlayerAudioVolume = 0.0f
            this.exoPlayer?.let { player ->
                if (player.isCommandAvailable(Player.COMMAND_GET_VOLUME)) {

                    // Off the player's application thread, the read is dispatched through
                    // adaptedPlayerScope, which runs on the main dispatcher, and the caller
                    // blocks. The latch makes the write visible once await returns in time. After
                    // a 5 second timeout, 0 is returned and the late write reaches no one.
                    if (Thread.currentThread() != player.applicationLooper.thread) {
                        // Read on the player scope and wait for it for at most 5 seconds
                        val latch = CountDownLatch(1)
                        adaptedPlayerScope.launch {
                            latestPlayerAudioVolume = player.volume
                            latch.countDown()
                        }
                        // The await result is ignored, so a timeout looks the same as a volume of
                        // 0.
                        latch.await(5L, TimeUnit.SECONDS)

                    } else {
                        latestPlayerAudioVolume = player.volume
                    }
                }
            }
            return latestPlayerAudioVolume
        }

    private var httpDataSourceFactory : HttpDataSource.Factory

    internal var exoMediaSourceFactory : DefaultMediaSourceFactory

    private var exoCaptionSettingsSelector : ExoCaptionSettingsSelector

    /**
     * This is a process-wide singleton, so bandwidth estimates carry over between adapters.
     */
    internal val bandwidthMeter: DefaultBandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(appContext)

    private val exoTrackSelector: DefaultTrackSelector = DefaultTrackSelector(appContext, AdaptiveTrackSelection.Factory())

    private var drmSessionManager: DefaultDrmSessionManager? = null

    /**
     * Is -1 when no player exists.
     */
    internal val droppedToKeyframeCount : Int
        get() = this.exoPlayer?.getDroppedToKeyframeCount() ?: -1

    /**
     * These content values come from the player and default to 0 without a player.
     */
    internal val currentPlayerPosition : Long
        get() = this.exoPlayer?.contentPosition ?: 0L

    internal val bufferedPosition: Long
        get() = this.exoPlayer?.contentBufferedPosition ?: 0L

    internal val bufferedPercentage : Int
        get() = this.exoPlayer?.bufferedPercentage ?: 0

    internal var aspectRatioFrameLayout : AspectRatioFrameLayout? = null

    internal val contentDuration : Long
        get() = this.exoPlayer?.contentDuration ?: 0L

    internal var latestWindow : Timeline.Window? = null

    override val playerView: FrameLayout?
        get() = exoRenderingFrame

    override val captionSettingSelector: CaptionSettingsSelector
        get() = exoCaptionSettingsSelector

    val playbackStats: PlaybackStats?
        get() = exoAnalyticsListener.playbackStats

    internal fun buildDRMSessionManager(logger: Logger): DefaultDrmSessionManager? {
        return buildExoDRMSessionManager(
                appContext,
                contentURL,
                drmScheme,
                licenseURL ?: "",
                downloadID,
                listener,
                logger = logger,
                eventListener = listener,
                userAgent = userAgent
        )
    }

    internal fun buildMediaSource(logger: Logger): MediaSource {
        // The manager is built once and reused by later media sources. A null result is retried on
        // the next call.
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
                preferredTargetLiveOffsetMs = playbackProperties.preferredTargetLiveOffsetMs,
                preferredMinPlaybackSpeed = playbackProperties.preferredMinPlaybackSpeed,
                preferredMaxPlaybackSpeed = playbackProperties.preferredMaxPlaybackSpeed,
                preferredMinLiveStartPosition = playbackProperties.preferredMinLiveStartPosition
        )
        // Source events are delivered on the main looper through exoUIHandler.
        source.addEventListener(exoUIHandler, exoPlayerComponentListener)
        return source
    }

    // Playback Rate
    @get:MainThread
    override val playbackRate: Float
        get() {

            // Returned as 1.0 when there is no player or the cross-thread read times out after 5
            // seconds.
            var floatPlaybackRate : Float = 1.0f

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

    override fun getActiveAudioLanguage(): AudioLanguageInfo? {
        // Is null when nothing is playing audio or the audio format has no language.
        return exoPlayer?.audioFormat?.let { format ->
            format.language?.let {
                AudioLanguageInfo(it, AudioTrackRole.fromRoleFlags(format.roleFlags), format.sampleMimeType)
            }
        }
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        // Before tracks are mapped, currentMappedTrackInfo is null and an empty array is returned.
        val resultTracks = exoTrackSelector.currentMappedTrackInfo?.let { mappedTrackInfo ->

            val allTracks = mutableSetOf<TrackVariantInfo>()

            val exoTrackType = type.toExoTrackType()

            // if no renderer matches, allTracks stays empty
            for (trackRendererIndex in 0 until mappedTrackInfo.rendererCount) {

                // Only renderers of the requested track type contribute. The set collapses formats
                // that build equal TrackVariantInfo values.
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

    override fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? {
        // Reads the player's current selection parameters, not the preferred MIME types given to
        // the constructor. Without a player, or for other track types, the result is null.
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

    override fun getAvailableAudioLanguages(): List<AudioLanguageInfo> {
        return availableTrackVariants(TrackVariantInfo.Type.AUDIO).also {
            adapterLogger.trace { "availableTrackVariants(AUDIO) -> ${it.joinToString{audioInfo->"{${audioInfo.languageCode}->$audioInfo}"}}"
            }
        }.filter {

            // Tracks with a blank or UNKNOWN language code are excluded from the list.
            if (it.languageCode.isBlank() || it.languageCode == TrackVariantInfo.UNKNOWN.languageCode) {
                false
            } else {
                true
            }

        }.map {

            AudioLanguageInfo(it.languageCode, it.roles, it.mimeType)

        }.distinctBy {

            // Roles are compared as a set, so order does not matter and null roles equal an empty
            // list. Two tracks differing only in bitrate collapse into one entry.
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

    override val deviceAudioVolume: Int
        @Throws(InterruptedException::class)
        get() {
            var latestDeviceVolume = 0
            this.exoPlayer?.let { player ->

                if (player.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {

                    // Uses the same latch pattern as audioVolume. Zero is returned when there is
                    // no player, the command is missing, or the wait times out.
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

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() {

            var latestDeviceMaxVolume = 0
            this.exoPlayer?.let { player ->

                if (player.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)) {

                    // Shares COMMAND_GET_DEVICE_VOLUME with deviceAudioVolume. The same 0 fallback
                    // and 5 second limit apply.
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

    override fun getAvailableSubtitleLanguages(): List<String> {
        val languages = mutableSetOf<String>()
        // Without a player the result is empty. The set removes languages repeated across text
        // groups, and formats without a language are skipped.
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

    override val allMediaPlaylistItems: List<MediaPlaylistItem>?
        get() = exoPlayerMediaPlaylistAdapter.getAllMediaPlaylistItems()

    override val currentMediaPlaylistItem: MediaPlaylistItem?
        get() = exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItem()

    override val mediaPlaylistItemCount: Int
        get() = exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemCount()

    override val currentMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.getCurrentMediaPlaylistItemIndex()

    override val nextMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.getNextMediaPlaylistItemIndex()

    override val previousMediaPlaylistItemIndex: Int
        get() = exoPlayerMediaPlaylistAdapter.getPreviousMediaPlaylistItemIndex()

    override fun setAudioVolume(volume: Float) {

        // Clamps to the range 0.0 to 1.0, so 1.5 becomes 1.0 and -0.2 becomes 0.0. NaN fails both
        // comparisons and is passed on unchanged.
        val desiredVolume = if (volume < 0.0f) {
            0.0f
        } else if(volume > 1.0f) {
            1.0f
        } else {
            volume
        }

        this.exoPlayer?.let {player->

            if (player.isCommandAvailable(Player.COMMAND_SET_VOLUME)) {

                if (Thread.currentThread() != player.applicationLooper.thread) {
                    if (B.DEBUG) Log.d(_TAG, "setVolume(#) !!! It is not in a player thread, must launch a coroutine within PlayerThread")

                    // runBlocking does not wait for this launch, because it runs in
                    // adaptedPlayerScope rather than as a child of runBlocking. The volume is
                    // therefore applied asynchronously on the main dispatcher, after this call has
                    // returned.
                    runBlocking {

                        adaptedPlayerScope.launch {
                            if (B.DEBUG) Log.d(_TAG, "setVolume(#) !!! NOTIFYING to set the volume to ${desiredVolume} on the player thread")

                            withContext(Dispatchers.Main) {

                                try {
                                    player.setVolume(desiredVolume)

                                } catch (exoPlayerException: ExoPlaybackException) {
                                    if (B.DEBUG) Log.e(_TAG,"setVolume(#) !!! Fail to set the volume of player, exoPlayerException: [ ${exoPlayerException.type}, ${exoPlayerException.errorCode.toString()}, ${exoPlayerException.localizedMessage} ]")
                                }
                            }
                        }
                    }

                } else {

                    if (B.DEBUG) Log.d(_TAG, "setVolume(#) !!! IS ON A PLAYER THREAD")

                    try {
                        player.setVolume(desiredVolume)

                    } catch (exoPlayerException: ExoPlaybackException) {
                        if (B.DEBUG) Log.e(_TAG, "setVolume(#) !!! Fail to set the volume of player, exoPlayerException: [ ${exoPlayerException.type}, ${exoPlayerException.errorCode.toString()}, ${exoPlayerException.localizedMessage} ]")
                    }
                }
            }
        }
    }

    // Playback Rate
    @MainThread
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    override fun setPlaybackRate(playbackRate: Float) {

        // Only negative rates are replaced by DEFAULT_PLAYBACK_RATE; -1.0 becomes the default.
        // Zero and large values pass through uncapped.
        val desiredPlaybackRate : Float = if (playbackRate < 0.0f) {
            DEFAULT_PLAYBACK_RATE

        } else {
            playbackRate
        }

        this.exoPlayer?.let {player->

            if (Thread.currentThread() != player.applicationLooper.thread) {
                if (B.DEBUG) Log.w(_TAG,"setPlaybackRate(#) !!! It is not in a player thread must launch an action within PlayerThread")

                // As in setAudioVolume, the launch belongs to adaptedPlayerScope, so runBlocking
                // returns at once. The new speed takes effect later on the main dispatcher.
                runBlocking {

                    adaptedPlayerScope.launch {
                        if (B.DEBUG) Log.d(_TAG, "setPlaybackRate(#) !!! NOTIFYING to set the playbackRate to ${desiredPlaybackRate} on the player thread")

                        withContext(Dispatchers.Main) {

                            try {
                                val floatPlaybackRate = desiredPlaybackRate
                                player.setPlaybackSpeed(floatPlaybackRate)

                            } catch (exoPlayerException: ExoPlaybackException) {

                                if (B.DEBUG) Log.w(_TAG,"setPlaybackRate(#) !!! Fail to set the playback rate of player, exoPlayerException: [ ${exoPlayerException.type}, ${exoPlayerException.errorCode.toString()}, ${exoPlayerException.localizedMessage} ]")
                            }
                        }
                    }
                }
            } else {

                if (B.DEBUG) Log.d(_TAG, "setPlaybackRate(#) !!! IS ON PLAYER THREAD")

                try {
                    val floatPlaybackRate = desiredPlaybackRate
                    player.setPlaybackSpeed(floatPlaybackRate)

                } catch (exoPlayerException: ExoPlaybackException) {

                    if (B.DEBUG) Log.w(_TAG, "setPlaybackRate(#) !!! Fail to set the playback rate of player, exoPlayerException: [ ${exoPlayerException.type}, ${exoPlayerException.errorCode.toString()}, ${exoPlayerException.localizedMessage} ]")
                }
            }
        }
    }

    override fun setMediaPlaylistItems(items: List<MediaPlaylistItem>) {
        exoPlayerMediaPlaylistAdapter.setMediaPlaylistItems(items)
    }

    @MainThread
    override fun dispose() {
        // Releases the player. The adapter is not expected to play again after this.
        releasePlayer()
    }

    override fun clearMediaPlaylist() {
        exoPlayerMediaPlaylistAdapter.clearMediaPlaylist()
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return exoPlayerMediaPlaylistAdapter.getMediaPlaylistItemAt(index)
    }

    class Builder(contentURL : String) {

        private val contentURL : String = contentURL

        /**
         * This is only a guess from the URL. The constructor runs fromMediaURL again with whatever
         * type is finally set.
         */
        private var mediaType : MediaType = MediaType.fromMediaURL(contentURL)

        private var licenseURL : String? = null

        private var downloadID : String? = null

        private var drmScheme : DRMScheme = DRMScheme.NONE

        /**
         * By default no playback preference is set and the tag set is empty.
         */
        private var playbackProperties : PlaybackProperties = PlaybackProperties(null, null,null,null,null,null,mutableSetOf())

        private var preferredVideoMimeTypes : Array<String>? = null

        private var preferredAudioMimeTypes: Array<String>? = null

        private var context : Context? = null

        private var listener : Listener? = null

        private var playerLogger : Logger? = null

        private var isUnifiedResourceLocator : Boolean = false

        private var userAgent : String? = null

        fun setMediaType(mediaType : MediaType) : Builder {
            this.mediaType = mediaType

            return this
        }

        fun setLicenseURL(licenseURL : String?) : Builder {
            this.licenseURL = licenseURL

            return this
        }

        fun setDrmScheme(drmScheme : DRMScheme) : Builder {
            this.drmScheme = drmScheme

            return this
        }

        /**
         * Sets both values together, replacing any earlier separate calls.
         */
        fun setDrmLicenseURLAndScheme(licenseURL: String?, drmScheme:DRMScheme) : Builder {
            this.licenseURL = licenseURL
            this.drmScheme = drmScheme

            return this
        }

        fun setDownloadID(downloadID : String) : Builder {
            this.downloadID = downloadID

            return this
        }

        fun setPlaybackProperties(playbackProperties : PlaybackProperties) : Builder {
            this.playbackProperties = playbackProperties

            return this
        }

        fun setPreferredVideoMimeTypes(preferredVideoMimeTypes : Array<String>?) : Builder {
            this.preferredVideoMimeTypes = preferredVideoMimeTypes

            return this
        }

        fun setPreferredAudioMimeTypes(preferredAudioMimeTypes : Array<String>?) : Builder {
            this.preferredAudioMimeTypes = preferredAudioMimeTypes

            return this
        }

        fun setContext(context : Context) : Builder {
            this.context = context

            return this
        }

        fun setListener(listener : Listener?) : Builder {
            this.listener = listener

            return this
        }

        fun setLogger(playerLogger: Logger?) : Builder {
            this.playerLogger = playerLogger

            return this
        }

        fun setIsUnifiedResourceLocator(isUnifiedResourceLocator: Boolean) : Builder {
            this.isUnifiedResourceLocator = isUnifiedResourceLocator

            return this
        }

        fun setUserAgent(userAgent: String?) : Builder {
            this.userAgent = userAgent

            return this
        }

        /**
         * Returns null when no Context was set. Otherwise initialize() has run before the adapter
         * is handed out.
         */
        fun build() : ExoPlayerAdapter? {

            val context = this.context ?: return null

            val adapter = ExoPlayerAdapter(
                    contentURL = contentURL,
                    licenseURL = licenseURL,
                    mediaType = mediaType,
                    drmScheme = drmScheme,
                    downloadID = downloadID ?: Util.generateDownloadId(contentURL),
                    playbackProperties = playbackProperties,
                    preferredVideoMimeTypes = preferredVideoMimeTypes,
                    preferredAudioMimeTypes = preferredAudioMimeTypes,
                    context = context,
                    listener = listener,
                    playerLogger = playerLogger,
                    isUnifiedResourceLocator = isUnifiedResourceLocator,
                    userAgent = userAgent
            )

            adapter.initialize()
            return adapter
        }
    }
}
