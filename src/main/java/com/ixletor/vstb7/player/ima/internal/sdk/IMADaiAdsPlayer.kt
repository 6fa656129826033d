/*
 * Wraps a content player so that a stream with server-side stitched ads looks like an ad-free
 * timeline to callers. Most members pass straight through to the content player. The time
 * properties and the seek and skip helpers convert between stitched positions and content-only
 * positions using the durations in `adBreaks`. Seeks and listener registration go through the
 * cue-point policy handler when one is given. Listeners registered in `init` turn content player
 * state changes and stream metadata into stream event listener callbacks, and `currentPositionMs`
 * depends on the `playbackStarted` flag that those callbacks maintain.
 */
package com.ixletor.vstb7.player.ima.internal.sdk

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdComposedPlayer
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.AdInsertionType
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicyHandler
import com.ixletor.vstb7.player.ad.om.OpenMeasurementEventObserver
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorTo
import com.ixletor.vstb7.player.ad.util.findAdBreakDurationsPriorToPlayheadPosition
import com.ixletor.vstb7.player.ad.util.findAllAdBreaksDuration
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.ima.IMAPlayer
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagText
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerContext
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector
import java.lang.ref.WeakReference

const val SEEK_ADJUST_VALUE = 1000L
const val TEXT_META_TAG_ID = "TXXX"

/**
 * The  IMA(Google IMA SDK) specific implementation of DAI(Dynamic Ad Insertion Player)
 * [Player] implementation for [AdInsertionType.SSAI] ad insertion.
 */
@UnstableApi
internal class IMADaiAdsPlayer(
    internal val contentPlayer: Player,
    private val adsRenderingView: FrameLayout,
    private val adEventListenerProxy: AdEventListenerProxy?,
    internal val adPlaybackPolicyHandler: DefaultAdCuePointPlaybackPolicyHandler?,
    private val logger: Logger,
    private val streamURLLoadTimeoutMs: Long? = null
) :
    IMAPlayer,
    Player {
    /**
     * Caller's requested start position, captured on the first `load` or `play` while a policy
     * handler is present; `onRawPlayerReady` later hands it to the handler. It stays 0 if neither
     * call ran with a handler.
     */
    private var initialPositionMs: Long = 0
    /**
     * When true, `currentTimeInWindowMs` and `currentWindowDurationMs` subtract no ad time and
     * report the content player's values unchanged.
     */
    private var isPlayingFallbackURL: Boolean = false
    /**
     * Target of the playback, volume, metadata and ad-tag callbacks; until it is set, those events
     * are dropped.
     */
    private var streamEventListener: AdsLoaderManager.StreamEventListener? = null

    internal fun setIsPlayingFallbackURL(isPlayingFallbackURL: Boolean) {
        this.isPlayingFallbackURL = isPlayingFallbackURL
    }

    internal fun setStreamEventListener(streamEventListener: AdsLoaderManager.StreamEventListener) {
        this.streamEventListener = streamEventListener
    }

    @Deprecated(message = "Use adSessionId instead")
    override var streamId: String? = null

    override var adSessionId: String? = null

    /**
     * Ensures the caller's start position is captured only once, so a later `load` or `play`
     * cannot overwrite it with the 0 or 1 written into the properties below.
     */
    private var isInitialPlayback = true

    override val adInsertionType: AdInsertionType
        get() = AdInsertionType.SSAI


    override fun removeListener(listener: Player.Listener) {
        if(adPlaybackPolicyHandler!=null){
            adPlaybackPolicyHandler.removePlayerListener(listener)
        }else{
            contentPlayer.removeListener(listener)
        }
    }

    /**
     * The single view that IMA renders ads into, supplied at construction.
     */
    override val adPlayerViews: List<FrameLayout>
        get() = listOf(adsRenderingView)

    override val activeAudioLanguage: AudioLanguageInfo?
        get() = contentPlayer.activeAudioLanguage

    /**
     * Cue points are read lazily from the content player and cached once non-empty. An empty
     * result is not cached, so every read queries again and logs a warning until cue points
     * arrive. The content player must be an `AdComposedPlayer`, or the cast throws.
     */
    override var cuePoints: List<Long> = emptyList()
        get() {
            if (field.isEmpty()) {
                field = (contentPlayer as AdComposedPlayer).cuePoints
            }

            if (field.isEmpty()) {
                logger.warn { "the cue point list is empty" }
            }

            return field
        }

    override var audioVolume: Float
        get() = contentPlayer.audioVolume
        set(value) {
            contentPlayer.audioVolume = value
        }

    override var audioVolumeMuted: Boolean
        get() = contentPlayer.audioVolumeMuted
        set(value) {
            contentPlayer.audioVolumeMuted = value
        }

    override val availableAudioLanguages: List<AudioLanguageInfo>
        get() = contentPlayer.availableAudioLanguages

    override val availableSubtitleLanguages: List<String>
        get() = contentPlayer.availableSubtitleLanguages

    override val bufferingState: BufferingState
        get() = contentPlayer.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector
        get() = contentPlayer.captionSettingsSelector

    override val contentURL: String
        get() = contentPlayer.contentURL

    override val currentEpochTimeMs: Long
        get() = contentPlayer.currentEpochTimeMs

    override val currentMediaPlaylistItem: MediaPlaylistItem?
        get() = contentPlayer.currentMediaPlaylistItem

    override val currentMediaPlaylistItemIndex: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.currentMediaPlaylistItemIndex

    override val currentOffsetFromLiveEdgeMs: Long
        get() = contentPlayer.currentOffsetFromLiveEdgeMs

    /**
     * Converts the stitched playhead into a content-only position by subtracting every ad break
     * that lies before it. For example, a content playhead of 90,000 ms with 30,000 ms of earlier
     * breaks gives 60,000 ms. A negative result is clamped to 0, and fallback playback or an empty
     * break map subtracts nothing.
     */
    override val currentTimeInWindowMs: Long get() {
        val adDuration = when {
            isPlayingFallbackURL -> 0L
            adBreaks.isNullOrEmpty().not() -> {
                findAdBreakDurationsPriorToPlayheadPosition(
                    contentPlayer.currentTimeInWindowMs,
                    adBreaks.values.toList()
                )
            }
            else -> 0L
        }

        val timeInMs = contentPlayer.currentTimeInWindowMs - adDuration

        if (timeInMs< 0) return 0
        return timeInMs
    }

    override val deviceAudioMaxVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioMaxVolume

    override var deviceAudioVolume: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.deviceAudioVolume
        set(value) {
            contentPlayer.deviceAudioVolume = value
        }

    override var drmDelegate: DRMDelegate?
        get() = contentPlayer.drmDelegate
        set(value) {
            contentPlayer.drmDelegate = value
        }

    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(
        mimeType: String,
        tunnelingMode: Boolean
    ): Int {
        return contentPlayer.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)
    }

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? {
        return contentPlayer.getMediaPlaylistItemAt(index)
    }

    override val mediaPlaylistItemCount: Int
        get() = contentPlayer.mediaPlaylistItemCount

    override val nextMediaPlaylistItemIndex: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.nextMediaPlaylistItemIndex

    override val playbackProperties: PlaybackProperties
        get() = contentPlayer.playbackProperties

    override var playbackRateFactor: Float
        get() = contentPlayer.playbackRateFactor
        set(value) {
            contentPlayer.playbackRateFactor = value
        }

    override val playbackState: PlaybackState
        get() = contentPlayer.playbackState

    override val playerAdapter: PlayerAdapter
        get() = contentPlayer.playerAdapter

    /**
     * Reports this wrapper's own context, which other code sets through `internalPlayerContext`,
     * rather than the content player's.
     */
    override val playerContext: PlayerContext
        get() = internalPlayerContext

    override val playerView: FrameLayout?
        get() = contentPlayer.playerView

    override var preferredAudioMimeTypes: Array<String>?
        get() = contentPlayer.preferredAudioMimeTypes
        set(value) {
            contentPlayer.preferredAudioMimeTypes = value
        }

    override var preferredVideoMimeTypes: Array<String>?
        get() = contentPlayer.preferredVideoMimeTypes
        set(value) {
            contentPlayer.preferredVideoMimeTypes = value
        }

    override val previousMediaPlaylistItemIndex: Int
        @Throws(InterruptedException::class)
        get() = contentPlayer.previousMediaPlaylistItemIndex

    override val rawPlayer: Any?
        get() = contentPlayer.rawPlayer

    override val seekingState: SeekingState
        get() = contentPlayer.seekingState

    override val streamInformation: StreamInformation?
        get() = contentPlayer.streamInformation

    override var subtitleBottomMarginPosition: Int
        get() = contentPlayer.subtitleBottomMarginPosition
        set(value) {
            contentPlayer.subtitleBottomMarginPosition = value
        }

    override val subtitleView: FrameLayout?
        get() = contentPlayer.subtitleView

    @Throws(InterruptedException::class)
    override fun hasNextMediaPlaylistItem(): Boolean {
        return contentPlayer.hasNextMediaPlaylistItem()
    }

    @Throws(InterruptedException::class)
    override fun hasPreviousMediaPlaylistItem(): Boolean {
        return contentPlayer.hasPreviousMediaPlaylistItem()
    }

    override val isLive: Boolean
        get() = contentPlayer.isLive

    /**
     * Set from the content player's state callbacks; while false, `currentPositionMs` reports 0.
     */
    private var playbackStarted: Boolean = false
    private var playbackPaused: Boolean = false

    /**
     * Duration of the underlying ExoPlayer, or 0 when the raw player is not an ExoPlayer.
     */
    internal val duration: Long
        get() = (rawPlayer as? ExoPlayer)?.let {
            it.duration
        } ?: 0L


    // For live windows the position is offset by the window start time
    internal val currentPositionMs: Long
        get() = (rawPlayer as? ExoPlayer)?.let{
            // Before playback starts the position is 0. Afterwards, for a live window, the window
            // start time is added, so a position of 5,000 ms in a window starting at W gives W +
            // 5,000; non-live windows and an empty timeline return the raw position.
            if (playbackStarted) {
                if (it.currentTimeline.isEmpty) {
                    it.currentPosition
                } else {
                    val window = Timeline.Window()
                    it.currentTimeline.getWindow(it.currentMediaItemIndex, window)
                    if (window.isLive) {
                        it.currentPosition + window.windowStartTimeMs
                    } else {
                        it.currentPosition
                    }
                }
            } else {
                0L
            }
        } ?: 0L


    /**
     * With a policy handler, the content player is told to start at 1 ms when a start position was
     * requested and at 0 otherwise. The real position is applied through the handler once the raw
     * player is ready.
     */
    override fun load() {
        adPlaybackPolicyHandler?.let{
            if (isInitialPlayback) {
                initialPositionMs = contentPlayer.playbackProperties.initialStartTimeMs
                isInitialPlayback = !isInitialPlayback
            }
            contentPlayer.playbackProperties.initialStartTimeMs =
                if (initialPositionMs > 0) 1L else 0L
        }

        contentPlayer.load()
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        contentPlayer.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun pause() {
        contentPlayer.pause()
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        contentPlayer.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(
        index: Int,
        mediaPlaylistItems: List<MediaPlaylistItem>
    ) {
        contentPlayer.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo {
        return contentPlayer.activeTrackVariant(type)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> {
        return contentPlayer.availableMimeType(type)
    }

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> {
        return contentPlayer.availableTrackVariants(type)
    }

    override fun clearMediaPlaylist() {
        return contentPlayer.clearMediaPlaylist()
    }

    override val allMediaPlaylistItems: List<MediaPlaylistItem>?
        get() = contentPlayer.allMediaPlaylistItems

    override fun removeMediaPlaylistItem(index: Int) {
        contentPlayer.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        contentPlayer.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    /**
     * With a policy handler, `resolveSeekIntent` handles the seek. The content player seeks
     * directly when there is no handler, or when that call yields null.
     */
    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        adPlaybackPolicyHandler?.resolveSeekIntent(seekPoint, seekPreference)
            ?: contentPlayer.seek(seekPoint, seekPreference)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        contentPlayer.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        contentPlayer.seekToLiveEdge()
    }

    override fun seekToNextMediaPlaylistItem() {
        contentPlayer.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        contentPlayer.seekToPreviousMediaPlaylistItem()
    }

    override fun setCurrentPlayingIndex(index: Int) {
        contentPlayer.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        contentPlayer.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        contentPlayer.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        contentPlayer.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredMimeTypes(type: TrackVariantInfo.Type, preferredMimeTypes: Array<String>) {
        contentPlayer.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        contentPlayer.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        contentPlayer.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
        contentPlayer.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        contentPlayer.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun stop() {
        contentPlayer.stop()
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        contentPlayer.updateMediaMetadata(mediaMetadata)
    }

    override var resizeMode: ResizeMode
        get() = contentPlayer.resizeMode
        set(value) {
            contentPlayer.resizeMode = value
        }

    /**
     * Same start-position handling as `load`, so whichever of the two runs first captures the
     * caller's initial position.
     */
    override fun play() {
        adPlaybackPolicyHandler?.let{
            if (isInitialPlayback) {
                initialPositionMs = contentPlayer.playbackProperties.initialStartTimeMs
                isInitialPlayback = !isInitialPlayback
            }
            contentPlayer.playbackProperties.initialStartTimeMs =
                if (initialPositionMs > 0) 1L else 0L
        }
        contentPlayer.play()
    }

    /**
     * The target is computed in content-only time and clamped to the content-only window duration.
     * For example, 50,000 ms plus a 10,000 ms increment in a 55,000 ms window seeks exactly to
     * 55,000 ms. Without a handler or a configured increment, the content player's own
     * `seekForward` runs.
     */
    override fun seekForward() {
        adPlaybackPolicyHandler?.let { dynamicAdsPolicyHandler ->
            playbackProperties.preferredSeekForwardIncrementMs?.let {
                with(currentTimeInWindowMs + it) {
                    dynamicAdsPolicyHandler.resolveSeekIntent(
                        if (this > currentWindowDurationMs) currentWindowDurationMs else this,
                        SeekPreference.EXACT
                    )
                }
            }
        } ?: contentPlayer.seekForward()
    }

    /**
     * Subtracts the back increment in content-only time and clamps at 0, so 3,000 ms minus 10,000
     * ms seeks exactly to 0. Without a handler or a configured increment, the content player's own
     * `seekBack` runs.
     */
    override fun seekBack() {
        adPlaybackPolicyHandler?.let { dynamicAdsPolicyHandler ->
            playbackProperties.preferredSeekBackIncrementMs?.let {
                with(currentTimeInWindowMs - it) {
                    dynamicAdsPolicyHandler.resolveSeekIntent(if (this < 0) 0 else this, SeekPreference.EXACT)
                }
            }
        } ?: run { contentPlayer.seekBack() }
    }

    @Deprecated(message = "Replaced with setPreferredBitrateThresholds")
    override fun setPreferredPeakBitrateThreshold(type: TrackVariantInfo.Type, peakBitrate: Int) {
        contentPlayer.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    /**
     * Removes all ad break time from the stitched window length; for example, a 600,000 ms window
     * with 60,000 ms of breaks reports 540,000 ms. Fallback playback or an empty break map leaves
     * the value unchanged.
     */
    override val currentWindowDurationMs: Long get() {
        val adDuration = when {
            isPlayingFallbackURL -> 0L
            adBreaks.isNullOrEmpty().not() -> {
                findAllAdBreaksDuration(adBreaks.values.toList())
            }
            else -> 0L
        }
        return contentPlayer.currentWindowDurationMs - adDuration
    }

    /**
     * The only input to `playerContext` and `isPlayingAd`; it starts as the main context.
     */
    internal var internalPlayerContext: PlayerContext = PlayerContext.MAIN
    override val isPlayingAd: Boolean
        get() = internalPlayerContext == PlayerContext.AD

    /**
     * Seeks the content player past the active break. The target is the break's offset plus its
     * duration plus the durations of earlier breaks, plus 1,000 ms. For example, a break at
     * 120,000 ms lasting 30,000 ms after 15,000 ms of earlier breaks seeks to 166,000 ms. Without
     * an active break, nothing happens.
     */
    override fun discardAdBreak() {
        activeAdBreak?.let {
            val currentAdBreakEpochTimeMs = it.adBreakStartTimeOffsetMs
            val adBreakDurationsTimeMs: Long = if (adBreaks.isNullOrEmpty().not()) {
                findAdBreakDurationsPriorTo(currentAdBreakEpochTimeMs.toLong(), adBreaks.values.toList())
            } else {
                0L
            }
            val adBreakTimeWithAdOffset =
                it.adBreakStartTimeOffsetMs + it.durationMs + adBreakDurationsTimeMs
            contentPlayer.seek((adBreakTimeWithAdOffset + 1000).toLong())
        }
    }

    /**
     * Builds the end of the active ad in stitched time from its offset, its duration and the
     * earlier breaks; an ad at 60,000 ms lasting 15,000 ms after 20,000 ms of breaks gives 95,000
     * ms. The skipped event and the seek happen only for a positive target, so with no active ad
     * nothing is reported or sought.
     */
    override fun skipAd() {
        val currentEpochTime = activeAd?.let {
            val adTimeOffsetMs = it.adStartTimeOffsetMs

            val adBreakDurationsTimeMs: Long = if (adBreaks.isNullOrEmpty().not()) {
                findAdBreakDurationsPriorTo(adTimeOffsetMs.toLong(), adBreaks.values.toList())
            } else {
                0L
            }

            val skipTime = (adTimeOffsetMs + it.durationMs).toLong() + adBreakDurationsTimeMs

            if (skipTime > 0) {
                adEventListenerProxy?.onAdTrackingEvent(AdTrackingEvent.AD_SKIPPED_EVENT)
            }

            skipTime
        } ?: 0L

        if (currentEpochTime > 0) {
            contentPlayer.seek(currentEpochTime)
        }
    }

    override fun getThumbnail(positionMs: Long, callback: Player.ThumbnailCallback) {
        contentPlayer.getThumbnail(positionMs, callback)
    }

    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit) {
        contentPlayer.getThumbnail(positionMs, thumbnailHandler)
    }

    override fun getThumbnailUrl(positionMs: Long): String? {
        return contentPlayer.getThumbnailUrl(positionMs)
    }

    private val internalPlayerListener = object : com.ixletor.vstb7.player.Player.Listener {
        override fun onRawPlayerReady() {
            // Applies the start position captured in `load` or `play` as an exact seek through the
            // handler. Without a handler this does nothing.
            adPlaybackPolicyHandler?.resolveSeekIntent(initialPositionMs, SeekPreference.EXACT)
        }

        // The fractional volume is reported as a whole percentage, so 0.7 is reported as 70.
        override fun onAudioVolumeChanged(volume: Float) {
            // The fractional volume is reported as a whole percentage, so 0.7 is reported as 70.
            streamEventListener?.onVolumeChanged((volume * 100).toInt())
        }

        override fun onProgressUpdate(
            currentTimeInWindowMs: Long,
            currentWindowDurationMs: Long
        ) {
            streamEventListener?.onPlaybackProgress()
        }

        override fun onStateChange(
            playbackState: com.ixletor.vstb7.player.model.PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            when (playbackState) {

                // Clearing `playbackStarted` makes `currentPositionMs` report 0 until playback
                // starts again.
                com.ixletor.vstb7.player.model.PlaybackState.IDLE,
                com.ixletor.vstb7.player.model.PlaybackState.STOPPING -> {
                    playbackStarted = false
                    streamEventListener?.onPlaybackFinished()
                }

                com.ixletor.vstb7.player.model.PlaybackState.STARTED -> {
                    playbackStarted = true
                    // `onResume` is sent only after a recorded pause, so the first start does not
                    // report a resume.
                    if (playbackPaused) {
                        streamEventListener?.onResume()
                        playbackPaused = false
                    }
                }

                com.ixletor.vstb7.player.model.PlaybackState.PAUSED -> {
                    playbackPaused = true
                    streamEventListener?.onPause()
                }

                // Once loaded, cue points are published to every ad listener, unless the list is
                // empty.
                com.ixletor.vstb7.player.model.PlaybackState.LOADED -> {
                    cuePoints.toLongArray().takeIf { it.isNotEmpty() }
                        ?.let {
                            adEventListenerProxy?.forEachAdListener { player ->
                                player.onAdCuePointsAvailable(
                                    it
                                )
                            }
                        }
                }

                else -> {}
            }
        }

        override fun onStreamEnded() {
        }

    }

    /**
     * Turns stream metadata into user text for the stream event listener. Text tags are used only
     * when their id is "TXXX", and emsg tags contribute their extended attributes decoded as
     * UTF-8. Other tags are skipped, and nothing happens while no stream event listener is set.
     */
    private val liveStreamMetadataChangeListener = object : Player.AuxiliaryListener {
        override fun onMetadataInfoChanged(metadataInfo: MetadataInformation) {
            streamEventListener?.apply {
                with(metadataInfo.metaTags) {
                    forEach { metaTagData ->
                        val metaTagDataString = when {
                            metaTagData.type == FrameType.META_TAG_TEXT_TYPE
                                    && metaTagData.id == "TXXX" -> {
                                (metaTagData as MetaTagText).text
                            }
                            metaTagData.type == FrameType.META_TAG_EMSG_TYPE -> {
                                metaTagData.extendedAttributes?.decodeToString()
                            }
                            else -> null
                        }

                        metaTagDataString?.let {
                            logger.trace { "MetadataInformation received: $it" }
                            onUserTextReceived(metaTagDataString)
                        }
                    }
                }
            }
        }

    }

    /**
     * Each assignment is mirrored to the policy handler so that it sees the same active ad.
     */
    internal var activeAd: AdInfo? = null
        set(value) {
            field = value
            adPlaybackPolicyHandler?.setActiveAd(field)
        }

    /**
     * Each assignment is mirrored to the policy handler so that it sees the same active break.
     */
    internal var activeAdBreak: AdBreakInfo? = null
        set(value) {
            field = value
            adPlaybackPolicyHandler?.setActiveAdBreak(field)
        }

    override var omEventObserver: OpenMeasurementEventObserver? = null

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        contentPlayer.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun abort(error: Error) {
        contentPlayer.abort(error)
    }

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.addAuxiliaryListener(listener)
    }

    /**
     * With a policy handler, caller listeners are registered with the handler rather than directly
     * on the content player; `removeListener` follows the same route.
     */
    override fun addListener(listener: Player.Listener) {
        if(adPlaybackPolicyHandler!=null){
            adPlaybackPolicyHandler.addPlayerListener(listener)
        }else{
            contentPlayer.addListener(listener)
        }
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        contentPlayer.removeAuxiliaryListener(listener)
    }

    /**
     * Break metadata keyed by a double position. Its values feed every duration lookup used by the
     * time conversions, `discardAdBreak` and `skipAd`.
     */
    private var adBreaks: Map<Double, AdBreakInfo> = emptyMap()

    /**
     * Replaces the break map and passes the same breaks to the policy handler as a list, keeping
     * both views in step.
     */
    internal fun setAdBreakInfo(adBreaks: Map<Double, AdBreakInfo>) {
        this.adBreaks = adBreaks
        adPlaybackPolicyHandler?.setAdHandlingContext(adBreaks.values.toList())
    }

    @Deprecated(message = "Use registerAdListener/unregisterAdListener functions instead")
    override var adEventListener: AdEventListener? = null

    override val adListeners: MutableList<WeakReference<AdEventListener>> = ArrayList()

    /**
     * The internal listeners are registered straight on the content player, bypassing the policy
     * handler, so stream callbacks work whether or not a handler is present.
     */
    init {
        // Internal listeners forwarding playback state and stream metadata to the stream event listener
        contentPlayer.addListener(internalPlayerListener)
        contentPlayer.addAuxiliaryListener(liveStreamMetadataChangeListener)

    }

    /**
     * Passed to the stream event listener; dropped if none is set.
     */
    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        streamEventListener?.onReplaceAdTagParameters(adTagParameters)
    }

    /**
     * When the proxy already holds a stream loading error, the new listener receives it at once
     * and is not registered. Without a proxy, the call does nothing.
     */
    override fun registerAdListener(adListener: AdEventListener) {

        // a pending stream loading error is reported instead of registering the listener
        adEventListenerProxy?.streamLoadingError?.also {
            adListener.onAdError(it)
        } ?: adEventListenerProxy?.registerAdListener(adListener)
    }

    override fun unregisterAdListener(adListener: AdEventListener) {
        adEventListenerProxy?.unregisterAdListener(adListener)
    }


}
