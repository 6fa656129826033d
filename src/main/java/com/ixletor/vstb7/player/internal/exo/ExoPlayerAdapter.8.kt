package com.ixletor.vstb7.player.internal.exo

import android.view.View
import android.widget.FrameLayout
import androidx.annotation.MainThread
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.util.toExoTrackType
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adapts ExoPlayer to PlayerAdapter and MediaPlaylistControllable. Playlist calls go to
 * ExoPlayerMediaPlaylistAdapter and ad calls to the IMA adapter. Player calls do nothing while
 * exoPlayer is null.
 */
@Suppress("TooManyFunctions")
@UnstableApi
internal class ExoPlayerAdapter(
    internal val adapterLogger: Logger,
    coroutineContext: CoroutineContext,
    private val decoderConfiguration: DecoderConfiguration
) : PlayerAdapter, MediaPlaylistControllable {

    private val adaptedPlayerScope: CoroutineScope = CoroutineScope(coroutineContext)
    /**
     * Receives this adapter while it is still being constructed, so its own construction must not
     * read the properties declared below.
     */
    private val exoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(this)

    override var adPlayerViews: List<FrameLayout>? = null
    internal var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var deferredSeekPositionMs: Long = 0
    internal var exoPlayer: ExoPlayer? = null
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    internal var exoRenderingView: View? = null
    internal lateinit var exoRenderingFrameParent: FrameLayout
    internal lateinit var exoMediaSourceFactory: DefaultMediaSourceFactory
    private var isIncrementalSeekBack: Boolean = false
    private var isIncrementalSeekForward: Boolean = false
    internal var isAppInForeground: Boolean = false
    @Volatile
    private var isPlayingAd: Boolean = false
    internal var isPlaybackPaused: Boolean = false
    internal var latestWindow: Timeline.Window? = null
    override var mediaSession: MediaSession? = null
    override lateinit var playbackProperties: PlaybackProperties

    @MainThread
    override fun play() {
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (decoderConfiguration.releaseDecoderOnBackground) {
                    // Runs only when the configuration asks for decoder release on background, and
                    // always before play() is called.
                    maybeReleaseDecoder(releaseDecoder = false)
                }

                // Live resume handling happens before play(), and the renderer-started
                // notification only after it.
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

    override fun replaceAdTagParameters(adTagParameters: Map<String, String>) {
        // Does nothing until setAdsContext has created the IMA adapter.
        exoPlayerIMAAdapter?.replaceAdTagParameters(adTagParameters)
    }

    override fun replaceMediaPlaylistItem(index: Int, mediaPlaylistItem: MediaPlaylistItem) {
        exoPlayerMediaPlaylistAdapter.replaceMediaPlaylistItem(index, mediaPlaylistItem)
    }

    @MainThread
    override fun seek(seekPositionMs: Long, seekPreference: SeekPreference?) {
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                // Seeks requested while an ad plays are kept until the ad is over
                if (player.isPlayingAd) {
                    // Only the latest position is kept; a second seek during the same ad
                    // overwrites the first.
                    deferredSeekPositionMs = seekPositionMs
                } else {
                    // With no preference, the plain seek path is used.
                    seekPreference?.let {
                        maybeSeekWithSeekPreference(seekPositionMs, it)
                    } ?: maybeSeek(seekPositionMs)
                }
            }
        }
    }

    override fun seekBack() {
        // The flag is set synchronously, before the launch, so it stays set even when the seek
        // below is skipped because there is no player or an ad is playing.
        isIncrementalSeekBack = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    override fun seekForward() {
        // Same as seekBack: the flag is set even when the seek is skipped.
        isIncrementalSeekForward = true
        adaptedPlayerScope.launch {
            exoPlayer?.let { player ->
                if (!player.isPlayingAd) {
                    maybeIncrementalSeek()
                }
            }
        }
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        exoPlayerMediaPlaylistAdapter.seekTo(mediaItemIndex, positionMs)
    }

    @MainThread
    override fun seekToLiveEdge() {
        adaptedPlayerScope.launch {
            // Liveness is only checked while a player exists. For VOD content the position is left
            // unchanged and only a warning is logged.
            if (exoPlayer != null) {
                if (isLive) {
                    exoPlayer?.seekToDefaultPosition()
                } else {
                    adapterLogger.warn { "seekToLiveEdge is not supported for VOD content " }
                }
            }
        }
    }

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

        // A new IMA adapter replaces any earlier one on each call. It is stored only after its
        // setAdsContext returns, so if that throws, the previous adapter stays in place.
        val adapter = ExoPlayerIMAAdapter(this)
        adapter.setAdsContext(adRequest, adEventListener, adUIVisibilityPreference)
        this.exoPlayerIMAAdapter = adapter
    }

    @MainThread
    override fun setAudioVolume(volume: Float) {
        exoPlayer?.takeIf {
            // When the player does not offer the volume command, the call is silently ignored.
            it.isCommandAvailable(Player.COMMAND_SET_VOLUME)
        }?.run {
            // The player may only be accessed from its application looper thread
            if (Thread.currentThread() != this.applicationLooper.thread) {
                // Off the player's thread, the change is launched in the scope, so the volume has
                // not changed yet when this method returns.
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
        exoPlayer?.takeIf {
            it.isCommandAvailable(Player.COMMAND_GET_DEVICE_VOLUME)
        }?.run {
            if (Thread.currentThread() != this.applicationLooper.thread) {
                adaptedPlayerScope.launch {
                    // Flags of 0 request no volume flags, such as showing the system volume UI.
                    this@run.setDeviceVolume(volume, 0)
                }
            } else {
                this@run.setDeviceVolume(volume, 0)
            }
        }
    }

    @MainThread
    override fun setPlaybackRate(rateFactor: Float) {
        // Zero or negative rates are ignored without logging, since PlaybackParameters rejects a
        // speed that is not above zero.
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

    override fun setPreferredAudioLanguage(audioLanguageInfo: AudioLanguageInfo) {
        exoPlayer?.run {
            adapterLogger.info { "Setting Audio Info : $audioLanguageInfo" }

            // Audio overrides are cleared first so an earlier manual audio selection does not win
            // over the new language preference.
            clearTrackSelectionOverrides(TrackVariantInfo.Type.AUDIO)

            val mimeType = audioLanguageInfo.mimeType
            val languageCode = audioLanguageInfo.languageCode
            val roles = audioLanguageInfo.roles

            // Without a mime type, the plain preference path is always taken.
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
            // Rebuilt from the current parameters so that only the video bitrate limits change;
            // every other selection setting is kept.
            trackSelectionParameters = trackSelectionParameters
                .buildUpon()
                .setMaxVideoBitrate(maxBitrate)
                .setMinVideoBitrate(minBitrate)
                .build()
        }
    }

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
                        // Returning here skips the assignment at the end, so on this path the
                        // cleared audio overrides in the builder are never applied and the
                        // existing parameters stay as they were.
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
            // All builder changes are applied in one assignment. For track types other than audio
            // and video, the parameters are reassigned unchanged.
            trackSelectionParameters = builder.build()
        }
    }
}
