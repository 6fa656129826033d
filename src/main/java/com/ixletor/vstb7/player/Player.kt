package com.ixletor.vstb7.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.EventSender
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.info.playback.MetadataInformation
import com.ixletor.vstb7.player.info.playback.NetworkInformation
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.PlayerAction
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.model.VideoSize
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

/**
 * Interface defining core playback operations and state management for the Quickplay Player.
 */
interface Player : MediaTrackControllable, MediaPlaylistControllable, EventSender {

    /**
     * Loads the configured content for playback.
     */
    fun load() {}

    /**
     * Starts or resumes playback.
     */
    fun play() {}

    /**
     * Pauses playback.
     */
    fun pause() {}

    /**
     * Seeks to a specific position.
     */
    fun seek(seekPoint: Long, seekPreference: SeekPreference? = null) {}

    /**
     * Seeks forward by the configured interval.
     */
    fun seekForward() {}

    /**
     * Seeks backward by the configured interval.
     */
    fun seekBack() {}

    /**
     * Stops playback and should invoke [Listener.onStreamEnded] after stopped.
     */
    fun stop() {}

    /**
     * Whether the player is currently playing an advertisement.
     * @return true if playing an ad, false otherwise
     */
    val isPlayingAd: Boolean get() { return false }

    /**
     * Gets the currently configured playback properties (e.g., URI, DRM settings).
     * @return The current playback properties.
     */
    val playbackProperties: PlaybackProperties

    /**
     * Gets the player's view facilitator that provides the content and subtitle views.
     * @return The player's view facilitator for platform-specific view operations.
     */
    val playerView: FrameLayout?

    /**
     * Gets the subtitle view container that displays closed captions and subtitles.
     *
     * IMPORTANT: The subtitle view may be null depending on the player implementation
     * and the current media configuration. Always use safe call operators to avoid crashes:
     *
     * Kotlin:
     * ```kotlin
     * player.getSubtitleView()?.let { subtitleView ->
     *       // Configure subtitle settings, styling and configuration
     * }
     * ```
     *
     * Java:
     * ```java
     * FrameLayout subtitleView = player.getSubtitleView();
     * if (subtitleView != null) {
     *     // Configure subtitle settings, styling and configuration
     * }
     * ```
     */
    val subtitleView: FrameLayout?

    /**
     * Returns the underlying ExoPlayer instance.
     * @return The ExoPlayer instance in Media3 Version.
     */
    val rawPlayer: Any?

    /**
     * Gets the duration of the current stream (video/audio content) in milliseconds.
     * @return Stream duration in milliseconds
     */
    val currentWindowDurationMs: Long

    /**
     * Gets the current time position within the current stream window in milliseconds.
     * @return Current time in stream window, in milliseconds
     */
    val currentTimeInWindowMs: Long


    /**
     * Sets the audio volume for the player (0.0 to 1.0).
     * @param audioVolume Volume level between 0.0 (muted) and 1.0 (max volume)
     */

    /**
     * Gets the current player audio volume level.
     * @return Volume between 0.0 and 1.0
     */
    var audioVolume: Float

    /**
     * Sets the device system audio volume for all apps.
     * @param deviceAudioVolume Volume level between 0 and max device volume
     */

    /**
     * Gets the current device system audio volume for all apps.
     * @return Device volume level between 0 and max device volume
     */
    @get:Throws(InterruptedException::class)
    var deviceAudioVolume: Int

    /**
     * Gets the maximum allowed device system audio volume.
     * @return Maximum volume integer value for the device
     */
    @get:Throws(InterruptedException::class)
    val deviceAudioMaxVolume: Int

    /**
     * Sets the audio mute state for the player.
     * @param audioVolumeMuted true to mute audio, false to unmute
     */

    /**
     * Gets the current player audio mute state.
     * @return true if audio is muted, false if unmuted
     */
    var audioVolumeMuted: Boolean

    /**
     * Sets the preferred display resize mode for video playback.
     * @param resizeMode Display mode to apply
     */

    /**
     * Gets the current video resize mode setting.
     * @return Current resize mode
     */
    var resizeMode: ResizeMode

    /**
     * Gets the bottom margin position for subtitle/caption display.
     * @return Bottom margin in pixels or platform-specific units
     */
    var subtitleBottomMarginPosition: Int

    /**
     * Sets the bottom margin position for subtitle/caption display.
     * @param subtitleBottomMarginPosition Margin position value
     */

    /**
     * Indicates whether the current stream is live.
     * @return true if live stream, false if VOD content
     */
    val isLive: Boolean get() = false

    /**
     * Gets the playback speed multiplier (e.g., 1.0 for normal, 0.25 for slow-motion (quarter speed), 2.0 for fast-forward (double speed)).
     * @return Current playback rate multiplier
     */
    var playbackRateFactor: Float

    /**
     * Sets the playback speed multiplier.
     * @param playbackRateFactor Desired playback rate multiplier
     */

    /**
     * Gets the current playback state.
     * @return PlaybackState enum value representing current state
     */
    val playbackState: PlaybackState

    /**
     * Gets the current buffering state.
     * @return BufferingState enum value indicating buffering status
     */
    val bufferingState: BufferingState

    /**
     * Gets the current seeking state.
     * @return SeekingState enum value indicating seek operation status
     */
    val seekingState: SeekingState

    /**
     * Gets the active DRM (Digital Rights Management) delegate.
     * @return DRMDelegate instance or null if DRM not configured
     */
    var drmDelegate: DRMDelegate?

    /**
     * Sets the DRM (Digital Rights Management) delegate.
     * @param drmDelegate Delegate implementation for DRM operations
     */


    /**
     * Gets the content URL of the current media source.
     * @return Content URL as string
     */
    val contentURL: String

    /**
     * Gets the maximum number of supported secured decoder instances.
     *
     * @param mimeType The mime type of the codec (default: "video/avc" for H.264)
     * @param tunnelingMode Whether to test tunneling mode capability (default: false)
     *
     * @return The maximum number of secured decoder instances supported on this device,
     *         or -1 if unavailable.
     */
    @Throws(MediaCodecUtil.DecoderQueryException::class)
    fun getMaxSupportedSecuredDecoderInstances(mimeType: String = MimeTypes.VIDEO_H264, tunnelingMode: Boolean = false): Int = -1

    /**
     * The current offset from the live edge in milliseconds.
     * For example, at live edge it is 0 ms, 10_000 ms = 10 seconds behind live edge.
     * @return Offset from the live edge in milliseconds.
     */
    val currentOffsetFromLiveEdgeMs: Long

    /**
     * Gets the current timestamp.
     * @return Current timestamp
     */
    val currentEpochTimeMs: Long

    /**
     * Gets the player adapter for platform-specific functionality.
     *
     * @return Platform-specific player adapter
     *
     */
    val playerAdapter: PlayerAdapter

    /**
     * Seeks directly to the live edge of a live stream.
     * Has no effect on VOD content.
     */
    fun seekToLiveEdge() {}

    /**
     * Aborts playback due to a fatal error.
     */
    fun abort(error: Error) {}

    /**
     * Retrieves a thumbnail bitmap asynchronously from the source stream at the specified position.
     *
     * @param positionMs The time position in milliseconds from which to extract the thumbnail
     * @param thumbnailHandler A function that processes the retrieved Bitmap or handles null if unavailable
     */
    suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit) {}

    /**
     * Retrieves a thumbnail bitmap asynchronously from the source stream at the specified position.
     *
     * @param positionMs The time position in milliseconds from which to extract the thumbnail
     * @param callback The callback to receive the retrieved Bitmap or null if unavailable
     */
    fun getThumbnail(positionMs: Long, callback: ThumbnailCallback) {}

    /**
     * Retrieves the url of the thumbnail.
     * If no image is available at the specified position, null will be returned
     *
     * @param positionMs The time position in milliseconds from which to fetch the thumbnail url.
     */
    fun getThumbnailUrl(positionMs: Long): String? = null

    /**
     * Returns an array of preferred audio MIME types for track selection.
     * @return Array of preferred audio MIME types, or null if not set.
     */
    var preferredAudioMimeTypes: Array<String>?

    /**
     * Sets preferred audio MIME types for track selection.
     * @param mimeTypes Array of preferred audio MIME types associated with the stream.
     */

    /**
     * Returns an array of preferred video MIME types for track selection.
     * @return Array of preferred video MIME types, or null if not set.
     */
    var preferredVideoMimeTypes: Array<String>?

    /**
     * Sets preferred video MIME types for track selection.
     * @param mimeTypes Array of preferred video MIME types associated with the stream.
     */

    /**
     * Gets the captions settings selector.
     * @return Captions settings selector instance
     */
    val captionSettingsSelector: CaptionSettingsSelector

    /**
     * Gets stream information for debugging and monitoring.
     * @return Stream information or null if not available
     */
    val streamInformation: StreamInformation?

    /**
     * Adds a listener to receive player event callbacks.
     * @param listener The listener to receive player event notifications
     */
    fun addListener(listener: Listener)


    /**
     * Removes a player event listener.
     * @param listener The listener to remove
     */
    fun removeListener(listener: Listener) {}

    /**
     * Interface for receiving player callbacks and updates.
     */
    interface Listener: MediaPlaylistControllable.Listener {

        /**
         * Called when an internal error is encountered by the player.
         * @param error The error details containing error information, code, and message
         */
        fun onError(error: Error) {}

        /**
         * Called when a player recovery operation has been performed.
         * @param recoveryStatus Object containing recovery operation details.
         *  Includes recovery type, error information, and recovery status (successful or failed).
         */
        fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {}

        /**
         * Called when player adapter status changes.
         * @param playerAction The player action that occurred. For e.g., seekTo
         */
        fun onPlayerAction(playerAction: PlayerAction) {}

        /**
         * Called when the player's state changes (playback, buffering, or seeking).
         * @param playbackState Current playback state
         * @param bufferingState Current buffering state
         * @param seekingState Current seeking state
         */
        fun onStateChange(
            playbackState: PlaybackState,
            bufferingState: BufferingState,
            seekingState: SeekingState
        ) {}

        /**
         * Called periodically to update the current playback progress.
         * @param currentTimeInWindowMs Current playback time in milliseconds
         * @param currentWindowDurationMs Total duration in milliseconds (returns current window duration for dynamic streams)
         */
        fun onProgressUpdate(
            currentTimeInWindowMs: Long,
            currentWindowDurationMs: Long
        ) {}

        /**
         * Called when the stream has reached its end.
         */
        fun onStreamEnded() {}

        /**
         * Called when the player view is available.
         * @param playerView The player view instance
         */
        fun onPlayerViewAvailable(playerView: FrameLayout) {}

        /**
         * Called at timed events encountered during playback.
         * @param streamTimelineEvent The metadata event that occurred
         * @param suggestedAction Suggested action for the event given the event type.
         * @param streamTimelineMetadata Associated metadata information, if available
         */
        fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata? = null) {}

        /**
         * Called when a new video track variant becomes active.
         * @param variantInfo Information about the active video track variant
         */
        fun onActiveTrackVariantChanged(variantInfo: TrackVariantInfo) {}

        /**
         * Called when audio volume changes.
         * @param volume Player's audio volume
         */
        fun onAudioVolumeChanged(volume: Float) {}

        /**
         * Called when device audio volume changes.
         * @param volume Device system audio volume
         */
        fun onDeviceAudioVolumeChanged(volume: Int) {}

        /**
         * Called when playback rate changes.
         * @param speed New playback rate multiplier
         * @param pitch New pitch multiplier
         */
        fun onRateChanged(speed: Float, pitch: Float) {}

        /**
         * Called when the raw underlying player implementation is ready.
         * This allows access to platform-specific player functionality.
         *
         */
        fun onRawPlayerReady() {}

        /**
         * Called when the video size changes during playback.
         * @param videoSize New video size information
         */
        fun onVideoSizeChanged(videoSize: VideoSize) {}

        /**
         * Called when track availability changes, such as when new video/audio/subtitle tracks become available.
         */
        fun onTrackAvailabilityChanged() {}
    }

    /**
     * Adds an auxiliary playback state event listener to receive additional playback-related notifications.
     * @param listener The listener to receive player event notifications
     */
    fun addAuxiliaryListener(listener: AuxiliaryListener) {}

    /**
     * Removes an auxiliary playback state event listener.
     * @param listener The listener to remove
     */
    fun removeAuxiliaryListener(listener: AuxiliaryListener) {}

    /**
     * Secondary listener interface for receiving additional player state updates.
     * This interface provides separate callbacks for metadata, network, and stream information,
     * allowing consumers to selectively subscribe to only the events they need.
     */
    interface AuxiliaryListener {

        /**
         * Called when the stream information changes.
         * @param streamInfo Updated stream information
         */
        fun onStreamInfoChanged(streamInfo: StreamInformation) {}

        /**
         * Called when network information changes.
         * @param networkInfo Updated network information
         */
        fun onNetworkInfoChanged(networkInfo: NetworkInformation) {}

        /**
         * Called when metadata information changes.
         * @param metadataInfo Updated metadata information
         */
        fun onMetadataInfoChanged(metadataInfo: MetadataInformation) {}
    }

    /**
     * Callback form of thumbnail retrieval, paired with the non-suspending
     * getThumbnail(positionMs, callback) overload so callers without coroutines, such as Java
     * code, can receive the result; the suspend overload takes a plain (Bitmap?) -> Unit instead.
     * It is declared as a plain interface rather than a fun interface, so Java callers can pass a
     * lambda, but Kotlin callers must write an object expression. The default
     * getThumbnail(positionMs, callback) body is empty, so onThumbnailReady is never invoked
     * unless an implementation overrides that overload; callers should not rely on getting a call,
     * even a null one, from the default.
     */
    interface ThumbnailCallback {

        /**
         * Provides the retrieved thumbnail bitmap asynchronously.
         *
         * @param bitmap The retrieved bitmap, or null if unavailable
         */
        fun onThumbnailReady(bitmap: Bitmap?)
    }

    /**
     * Updates the metadata of the current media item.
     * @param mediaMetadata New metadata to apply to the media item
     */
    fun updateMediaMetadata(mediaMetadata: MediaMetadata) {}
}

/**
 * Minimum audio volume.
 */
const val MIN_AUDIO_VOLUME = 0.0f

/**
 * Maximum audio volume.
 */
const val MAX_AUDIO_VOLUME = 1.0f
