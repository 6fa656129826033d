/*
 * Wraps another Player and forwards nearly every call to it unchanged, while running registered
 * suspend step handlers at three points: when loading starts, on each state change, and on each
 * progress update. Steps are added to three copy-on-write lists and run in insertion order inside
 * coroutines on the IO dispatcher. The first load(), or play() from IDLE, launches the pre-load
 * steps and attaches a relay listener to the wrapped player. That listener turns the wrapped
 * player's state and progress callbacks into runs of the state-change and heartbeat steps. When
 * the wrapped player reports IDLE, the listener clears the load flag and detaches itself, so a
 * later load or play sets everything up again.
 */
package com.ixletor.vstb7.player.internal

import android.graphics.Bitmap
import android.widget.FrameLayout

import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A player which composes different steps at various stages of the player
 * */
internal class CompositePlayer(private val player: Player) : Player, ComposablePlayer {

    /**
     * Created once and reused, so the add and remove calls in setup and teardown always refer to
     * the same listener instance on the wrapped player.
     */
    private val stageWisePipelineHandler = StageWiseTriggerHandler(this)
    /**
     * Copy-on-write lists let a step be added while a coroutine is iterating: no
     * ConcurrentModificationException is thrown, and the running forEach keeps the snapshot it
     * started with.
     */
    private val preLoadTriggers = CopyOnWriteArrayList<StepHandler>()
    private val stateChangeTriggers = CopyOnWriteArrayList<StepHandler>()
    private val heartbeatTriggers = CopyOnWriteArrayList<StepHandler>()

    /**
     * Prevents setup from running twice. It becomes true after load(), or after play() from IDLE,
     * and is reset to false only when the relay listener sees PlaybackState.IDLE.
     */
    private var isLoadStarted = false

    /**
     * SupervisorJob means a step that throws fails only its own launch and does not cancel the
     * scope. Within that launch, however, forEach stops at the throwing step, so later steps in
     * the same batch do not run.
     */
    private var internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val coroutineScope: CoroutineScope
        get() {
            // A cancelled scope would silently ignore new launches, so a fresh one is built once
            // dismantleListenersOnStop(true) has cancelled the old one.
            if (!internalCoroutineScope.isActive) {
                internalCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            }

            return internalCoroutineScope
        }

    /**
     * Pre-load steps run asynchronously and the listener is attached without waiting for them.
     * State-change and heartbeat steps can therefore start before every pre-load step has
     * finished.
     */
    private fun setupListenersOnLoad() {
        coroutineScope.launch {
            preLoadTriggers.forEach { handler ->
                handler.invoke(this@CompositePlayer)
            }
        }

        player.addListener(stageWisePipelineHandler)
    }

    override fun abort(error: Error) {
        player.abort(error)
    }

    override fun activeTrackVariant(type: TrackVariantInfo.Type): TrackVariantInfo =
        player.activeTrackVariant(type)

    override fun addAuxiliaryListener(listener: Player.AuxiliaryListener) {
        player.addAuxiliaryListener(listener)
    }

    /**
     * Duplicates are not filtered, so registering the same handler twice makes it run twice on
     * each progress update.
     */
    override fun addHeartBeatStep(step: StepHandler) {
        heartbeatTriggers.add(step)
    }

    override fun addListener(listener: Player.Listener) {
        player.addListener(listener)
    }

    override fun addMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        player.addMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun addMediaPlaylistItemAt(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        player.addMediaPlaylistItemAt(index, mediaPlaylistItem)
    }

    override fun addMediaPlaylistItems(mediaPlaylistItems: List<MediaPlaylistItem>) {
        player.addMediaPlaylistItems(mediaPlaylistItems)
    }

    override fun addMediaPlaylistItemsAt(index: Int, mediaPlaylistItems: List<MediaPlaylistItem>) {
        player.addMediaPlaylistItemsAt(index, mediaPlaylistItems)
    }

    override fun addPreLoadStep(step: StepHandler) {
        preLoadTriggers.add(step)
    }

    override fun addStateChangeStep(step: StepHandler) {
        stateChangeTriggers.add(step)
    }

    override fun availableMimeType(type: TrackVariantInfo.Type): Array<String> =
        player.availableMimeType(type)

    override fun availableTrackVariants(type: TrackVariantInfo.Type): Array<TrackVariantInfo> =
        player.availableTrackVariants(type)

    override fun clearMediaPlaylist() {
        player.clearMediaPlaylist()
    }

    override val activeAudioLanguage: AudioLanguageInfo? get() = player.activeAudioLanguage

    override val allMediaPlaylistItems: List<MediaPlaylistItem>? get() = player.allMediaPlaylistItems

    override var audioVolume: Float
        get() = player.audioVolume
        set(volume) {
            player.audioVolume = volume
        }

    override var audioVolumeMuted: Boolean
        get() = player.audioVolumeMuted
        set(muted) {
            player.audioVolumeMuted = muted
        }

    override val availableAudioLanguages: List<AudioLanguageInfo> get() =
        player.availableAudioLanguages

    override val availableSubtitleLanguages: List<String> get() = player.availableSubtitleLanguages

    override val bufferingState: BufferingState get() = player.bufferingState

    override val captionSettingsSelector: CaptionSettingsSelector get() =
        player.captionSettingsSelector

    /**
     * Gives callers the wrapped instance itself; calls made on it bypass the step pipeline
     * entirely.
     */
    override val composedPlayer: Player get() = player

    override val contentURL: String get() = player.contentURL

    override val currentEpochTimeMs: Long get() = player.currentEpochTimeMs

    override val currentMediaPlaylistItem: MediaPlaylistItem? get() = player.currentMediaPlaylistItem

    @get:Throws(InterruptedException::class)
    override val currentMediaPlaylistItemIndex: Int get() = player.currentMediaPlaylistItemIndex

    override val currentOffsetFromLiveEdgeMs: Long get() = player.currentOffsetFromLiveEdgeMs

    override val currentTimeInWindowMs: Long get() = player.currentTimeInWindowMs

    override val currentWindowDurationMs: Long get() = player.currentWindowDurationMs

    @get:Throws(InterruptedException::class)
    override val deviceAudioMaxVolume: Int get() = player.deviceAudioMaxVolume

    @get:Throws(InterruptedException::class)
    override var deviceAudioVolume: Int
        get() = player.deviceAudioVolume
        set(volume) {
            player.deviceAudioVolume = volume
        }

    override var drmDelegate: DRMDelegate?
        get() = player.drmDelegate
        set(delegate) {
            player.drmDelegate = delegate
        }

    /**
     * The declared DecoderQueryException comes from the wrapped player's decoder query and is
     * passed through untouched.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    override fun getMaxSupportedSecuredDecoderInstances(mimeType: String, tunnelingMode: Boolean): Int =
        player.getMaxSupportedSecuredDecoderInstances(mimeType, tunnelingMode)

    override fun getMediaPlaylistItemAt(index: Int): MediaPlaylistItem? =
        player.getMediaPlaylistItemAt(index)

    override val mediaPlaylistItemCount: Int get() = player.mediaPlaylistItemCount

    @get:Throws(InterruptedException::class)
    override val nextMediaPlaylistItemIndex: Int get() = player.nextMediaPlaylistItemIndex

    override val playbackProperties: PlaybackProperties get() = player.playbackProperties

    override var playbackRateFactor: Float
        get() = player.playbackRateFactor
        set(playbackRateFactor) {
            player.playbackRateFactor = playbackRateFactor
        }

    override val playbackState: PlaybackState get() = player.playbackState

    override val playerAdapter: PlayerAdapter get() = player.playerAdapter

    override val playerView: FrameLayout? get() = player.playerView

    override var preferredAudioMimeTypes: Array<String>?
        get() = player.preferredAudioMimeTypes
        set(mimeTypes) {
            player.preferredAudioMimeTypes = mimeTypes
        }

    override var preferredVideoMimeTypes: Array<String>?
        get() = player.preferredVideoMimeTypes
        set(mimeTypes) {
            player.preferredVideoMimeTypes = mimeTypes
        }

    @get:Throws(InterruptedException::class)
    override val previousMediaPlaylistItemIndex: Int get() = player.previousMediaPlaylistItemIndex

    override val rawPlayer: Any? get() = player.rawPlayer

    override var resizeMode: ResizeMode
        get() = player.resizeMode
        set(mode) {
            player.resizeMode = mode
        }

    override val seekingState: SeekingState get() = player.seekingState

    override val streamInformation: StreamInformation? get() = player.streamInformation

    override var subtitleBottomMarginPosition: Int
        get() = player.subtitleBottomMarginPosition
        set(position) {
            player.subtitleBottomMarginPosition = position
        }

    override val subtitleView: FrameLayout? get() = player.subtitleView

    /**
     * The suspend variant forwards directly and suspends for as long as the wrapped player's
     * implementation does.
     */
    override suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (bitmap: Bitmap?) -> Unit): Unit =
        player.getThumbnail(positionMs,thumbnailHandler)

    override fun getThumbnailUrl(positionMs: Long): String? = player.getThumbnailUrl(positionMs)

    @Throws(InterruptedException::class)
    override fun hasNextMediaPlaylistItem(): Boolean = player.hasNextMediaPlaylistItem()

    @Throws(InterruptedException::class)
    override fun hasPreviousMediaPlaylistItem(): Boolean = player.hasPreviousMediaPlaylistItem()

    override val isLive: Boolean get() = player.isLive

    override val isPlayingAd: Boolean get() = player.isPlayingAd

    /**
     * Repeated calls are no-ops until the wrapped player reports IDLE. The listener is attached
     * before player.load(), so state changes emitted during loading reach the steps. The flag is
     * set only after load returns, so if load throws, the flag stays false.
     */
    override fun load() {
        if (!isLoadStarted) {
            setupListenersOnLoad()

            player.load()

            isLoadStarted = true
        }
    }

    override fun moveMediaPlaylistItem(currentIndex: Int, newIndex: Int) {
        player.moveMediaPlaylistItem(currentIndex, newIndex)
    }

    override fun pause() {
        player.pause()
    }

    /**
     * The branch depends on the wrapped player's current playbackState. In IDLE with no load
     * started, it runs setup and then player.play(), not player.load(). In IDLE after a load has
     * started, it does nothing. In LOADED or PAUSED it simply forwards play(). Any other state is
     * ignored.
     */
    override fun play() {
        when (playbackState) {
            PlaybackState.IDLE -> {
                if (!isLoadStarted) {
                    setupListenersOnLoad()

                    player.play()

                    isLoadStarted = true
                }
            }
            // This path skips setup: a player that reached LOADED through load() already has its
            // listener, so only the play call is needed.
            PlaybackState.LOADED,
            PlaybackState.PAUSED -> {
                player.play()
            }
            else -> {
            }
        }
    }

    override fun removeAuxiliaryListener(listener: Player.AuxiliaryListener) {
        player.removeAuxiliaryListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        player.removeListener(listener)
    }

    override fun removeMediaPlaylistItem(index: Int) {
        player.removeMediaPlaylistItem(index)
    }

    override fun removeMediaPlaylistItems(fromIndex: Int, toIndex: Int) {
        player.removeMediaPlaylistItems(fromIndex, toIndex)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        player.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    override fun seek(seekPoint: Long, seekPreference: SeekPreference?) {
        player.seek(seekPoint, seekPreference)
    }

    override fun seekBack() {
        player.seekBack()
    }

    override fun seekForward() {
        player.seekForward()
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        player.seekTo(mediaItemIndex, positionMs)
    }

    override fun seekToLiveEdge() {
        player.seekToLiveEdge()
    }

    override fun seekToNextMediaPlaylistItem() {
        player.seekToNextMediaPlaylistItem()
    }

    override fun seekToPreviousMediaPlaylistItem() {
        player.seekToPreviousMediaPlaylistItem()
    }

    override fun send(
        streamTimelineEvent: StreamTimelineEvent,
        suggestedAction: Action,
        streamTimelineMetadata: StreamTimelineMetadata?
    ) {
        player.send(streamTimelineEvent, suggestedAction, streamTimelineMetadata)
    }

    override fun setCurrentPlayingIndex(index: Int) {
        player.setCurrentPlayingIndex(index)
    }

    override fun setMediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem) {
        player.setMediaPlaylistItem(mediaPlaylistItem)
    }

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        player.setPreferredAudioLanguage(audioLanguageInfo)
    }

    override fun setPreferredBitrateThresholds(maxBitrate: Int, minBitrate: Int) {
        player.setPreferredBitrateThresholds(maxBitrate, minBitrate)
    }

    override fun setPreferredMimeTypes(
        type: TrackVariantInfo.Type,
        preferredMimeTypes: Array<String>
    ) {
        player.setPreferredMimeTypes(type, preferredMimeTypes)
    }

    @Deprecated("Replaced with setPreferredBitrateThresholds")
    override fun setPreferredPeakBitrateThreshold(
        type: TrackVariantInfo.Type,
        peakBitrate: Int
    ) {
        player.setPreferredPeakBitrateThreshold(type, peakBitrate)
    }

    override fun setPreferredSubtitleLanguage(languageCode: String) {
        player.setPreferredSubtitleLanguage(languageCode)
    }

    override fun setPreferredTrackVariant(type: TrackVariantInfo.Type, variantInfo: TrackVariantInfo) {
        player.setPreferredTrackVariant(type, variantInfo)
    }

    override fun setRepeatMode(enableRepeatMode: Boolean, repeatTimeline: Boolean) {
        player.setRepeatMode(enableRepeatMode, repeatTimeline)
    }

    override fun setShuffleMode(
        enableShuffleMode: Boolean,
        shuffledIndices: IntArray?,
        randomSeed: Long?
    ) {
        player.setShuffleMode(enableShuffleMode, shuffledIndices, randomSeed)
    }

    /**
     * Stopping does not detach anything here; teardown happens only if the wrapped player later
     * reports IDLE through onStateChange.
     */
    override fun stop() {
        player.stop()
    }

    override fun updateMediaMetadata(mediaMetadata: MediaMetadata) {
        player.updateMediaMetadata(mediaMetadata)
    }










    /**
     * This callback-style overload forwards to the wrapped player exactly like the suspend variant
     * above.
     */
    override fun getThumbnail(
        positionMs: Long,
        callback: Player.ThumbnailCallback
    ) {
        player.getThumbnail(positionMs, callback)
    }

    /**
     * With the default cancelTasks = false, step coroutines that are already running continue
     * after the listener is removed. When true, the scope is cancelled and the coroutineScope
     * getter builds a new one on its next use.
     */
    private fun dismantleListenersOnStop(cancelTasks: Boolean = false) {
        player.removeListener(stageWisePipelineHandler)
        if (cancelTasks) {
            coroutineScope.cancel()
        }
    }

    /**
     * Nested rather than inner, so it reaches the CompositePlayer only through a WeakReference;
     * being registered on the wrapped player does not keep the wrapper alive. Once the wrapper is
     * collected, every callback does nothing.
     */
    class StageWiseTriggerHandler(compositePlayer: CompositePlayer) :
        Player.Listener {
        private val weakCompositePlayer = WeakReference(compositePlayer)
        private val compositePlayer: CompositePlayer?
            get() = weakCompositePlayer.get()

        /**
         * Each progress update launches a separate coroutine that runs every heartbeat step. These
         * launches are never awaited, so batches from consecutive updates can overlap. The time
         * arguments are not forwarded; steps read them from the Player they receive.
         */
        override fun onProgressUpdate(currentTimeInWindowMs: Long, currentWindowDurationMs: Long) {
            compositePlayer?.let { cplayer ->
                cplayer.coroutineScope.launch {
                    cplayer.heartbeatTriggers.forEach { handler ->
                        handler.invoke(cplayer)
                    }
                }
            }
        }

        /**
         * State-change steps are launched even for the IDLE transition, and they may run after the
         * listener has already been removed. The steps receive the CompositePlayer rather than
         * these arguments, so they see its current getters, which may have moved past this state.
         */
        override fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {
            compositePlayer?.let { cplayer ->
                cplayer.coroutineScope.launch {
                    cplayer.stateChangeTriggers.forEach { handler ->
                        handler.invoke(cplayer)
                    }
                }

                // Resetting the flag lets the next load() or play() rerun the pre-load steps and
                // re-attach the listener. The scope is not cancelled, so steps already launched
                // still finish.
                if (playbackState == PlaybackState.IDLE) {
                    cplayer.isLoadStarted = false
                    cplayer.dismantleListenersOnStop()
                }
            }
        }
    }
}

/**
 * Each step receives the CompositePlayer typed as Player and runs on Dispatchers.IO, so it must
 * switch context itself before touching UI objects such as playerView.
 */
typealias StepHandler = suspend (Player) -> Unit
