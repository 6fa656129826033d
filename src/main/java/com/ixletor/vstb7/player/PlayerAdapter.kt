/*
 * Declares the contract a player implementation fulfils, joining track, playlist and ad control
 * with playback commands, properties, UI views and lifecycle. Implementations report back through
 * the nested Listener, whose onEvent carries an integer code from the companion's grouped
 * constants plus up to three long and two string arguments. The IntDef annotations restrict which
 * codes lint accepts at each callback. Many members have empty, zero or null default bodies, so an
 * implementation must supply only the abstract ones.
 */
package com.ixletor.vstb7.player

import android.graphics.Bitmap
import android.widget.FrameLayout
import androidx.annotation.IntDef
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaSession
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.ad.AdControllable
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdRequest
import com.ixletor.vstb7.player.ad.IMAAdUIVisibilityPreference
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.info.playback.PlaybackRecoveryStatus
import com.ixletor.vstb7.player.info.playback.StreamInformation
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.model.TrackVariantInfo
import com.ixletor.vstb7.player.text.CaptionSettingsSelector

interface PlayerAdapter : MediaTrackControllable, MediaPlaylistControllable, AdControllable {

    /**
     * Every callback has an empty default body, so a listener overrides only the events it needs;
     * it also receives the callbacks declared by DRMDelegate.
     */
    interface Listener : DRMDelegate {
        /**
         * Argument slots an event leaves unset keep their defaults of -1 for longs and an empty
         * string for strings, so a receiver should read only the arguments its event code fills
         * in.
         */
        fun onEvent(
            @Event event: Int,
            lArg1: Long = -1,
            lArg2: Long = -1,
            lArg3: Long = -1,
            sArg1: String = "",
            sArg2: String = "",
        ) {
        }

        fun onPlayerViewAvailable(playerView: FrameLayout) {}

        fun onRawPlayerReady() {}

        fun onError(error: Error) {}

        fun onPlaybackRecoveryStatus(recoveryStatus: PlaybackRecoveryStatus) {}

        fun onAuxiliaryEvent(@AuxiliaryEvent event: Int, params: Any? = null) {}

        fun onAdEvent(@AdEvent event: Int, params: Any? = null) {}
    }

    /**
     * SOURCE retention keeps these annotations out of the compiled classes; they serve only lint
     * and the IDE in checking that an argument is one of the listed constants.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            EV_PLAYBACK_IDLE,
            EV_PLAYBACK_READY,
            EV_PLAYBACK_RENDER_START,
            EV_PLAYBACK_RENDER_PROGRESS,
            EV_PLAYBACK_RENDER_ENDED,
            EV_PLAYBACK_BUFFERING_START,
            EV_PLAYBACK_BUFFERING_END,
            EV_PLAYBACK_SEEK_START,
            EV_PLAYBACK_SEEK_END,
            EV_PLAYBACK_TYPE_AD,
            EV_PLAYBACK_TYPE_CONTENT,
            EV_PLAYBACK_DISPOSED
        ]
    )
    annotation class Event

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            EV_AUX_TRACK_AVAILABILITY_CHANGED,
            EV_AUX_AD_CUES
        ]
    )
    annotation class AuxiliaryEvent

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(
        value = [
            EV_AD_BREAK_STARTED,
            EV_AD_BREAK_ENDED,
            EV_AD_STARTED,
            EV_AD_ENDED,
            EV_AD_ERROR
        ]
    )
    annotation class AdEvent

    companion object {
        // playback events
        private const val EV_BASE = 0
        /**
         * Each group owns one hundred block: playback 101–112, auxiliary 201–213, ads 401–405.
         * This keeps codes from different groups from colliding.
         */
        private const val EV_PLAYBACK_BASE = EV_BASE + 100
        const val EV_PLAYBACK_IDLE = EV_PLAYBACK_BASE + 1
        const val EV_PLAYBACK_READY = EV_PLAYBACK_BASE + 2
        const val EV_PLAYBACK_RENDER_START = EV_PLAYBACK_BASE + 3
        const val EV_PLAYBACK_RENDER_PROGRESS = EV_PLAYBACK_BASE + 4
        const val EV_PLAYBACK_RENDER_ENDED = EV_PLAYBACK_BASE + 5
        const val EV_PLAYBACK_BUFFERING_START = EV_PLAYBACK_BASE + 6
        const val EV_PLAYBACK_BUFFERING_END = EV_PLAYBACK_BASE + 7
        const val EV_PLAYBACK_SEEK_START = EV_PLAYBACK_BASE + 8
        const val EV_PLAYBACK_SEEK_END = EV_PLAYBACK_BASE + 9
        /**
         * Codes follow the added offset, not declaration order: DISPOSED below is 110, so TYPE_AD
         * is 111 and TYPE_CONTENT is 112.
         */
        const val EV_PLAYBACK_TYPE_AD = EV_PLAYBACK_BASE + 11
        const val EV_PLAYBACK_TYPE_CONTENT = EV_PLAYBACK_BASE + 12
        const val EV_PLAYBACK_DISPOSED = EV_PLAYBACK_BASE + 10

        // auxiliary events
        private const val EV_AUX_BASE = EV_BASE + 200
        const val EV_AUX_TRACK_AVAILABILITY_CHANGED = EV_AUX_BASE + 1
        const val EV_AUX_RENDERED_FIRST_FRAME = EV_AUX_BASE + 2
        const val EV_AUX_VIDEO_SIZE_CHANGED = EV_AUX_BASE + 3
        const val EV_AUX_TRACK_SELECTION_CHANGED = EV_AUX_BASE + 4
        const val EV_AUX_NETWORK_INFO_CHANGED = EV_AUX_BASE + 5
        /**
         * METADATA_INFO_CHANGED is 207 and STREAM_INFO_CHANGED below is 206, and AD_CUES is 209;
         * because each value comes from its offset, a new code must avoid every offset already
         * taken in the group.
         */
        const val EV_AUX_METADATA_INFO_CHANGED = EV_AUX_BASE + 7
        const val EV_AUX_STREAM_INFO_CHANGED = EV_AUX_BASE + 6
        const val EV_AUX_AUDIO_VOLUME_CHANGED = EV_AUX_BASE + 8
        const val EV_AUX_RATE_CHANGED = EV_AUX_BASE + 10
        const val EV_AUX_MEDIA_PLAYLIST_ITEM_TRANSITION = EV_AUX_BASE + 11
        const val EV_AUX_ON_PLAYER_QUEUE_CHANGED = EV_AUX_BASE + 12
        const val EV_AUX_DEVICE_AUDIO_VOLUME_CHANGED = EV_AUX_BASE + 13
        const val EV_AUX_AD_CUES = EV_AUX_BASE + 9

        // delegated events
        private const val EV_DELEGATE_BASE = EV_BASE + 300

        // ad play events
        private const val EV_AD_PLAYBACK_BASE = EV_BASE + 400
        const val EV_AD_BREAK_STARTED = EV_AD_PLAYBACK_BASE + 1
        const val EV_AD_BREAK_ENDED = EV_AD_PLAYBACK_BASE + 2
        const val EV_AD_STARTED = EV_AD_PLAYBACK_BASE + 3
        const val EV_AD_ENDED = EV_AD_PLAYBACK_BASE + 4
        const val EV_AD_ERROR = EV_AD_PLAYBACK_BASE + 5
    }

    /**
     * Defaults to a no-op, so an implementation that does not forward metadata can leave it alone.
     */
    fun updateMediaMetadata(mediaMetadata: MediaMetadata) {}

    /* playback */

    fun load()

    fun play()

    fun pause()

    fun stop()

    val isPlaying: Boolean

    val playbackRate: Float

    /**
     * The setter defaults to doing nothing while playbackRate must still be implemented, so a
     * player that ignores rate changes keeps reporting its own rate.
     */
    fun setPlaybackRate(rateFactor: Float) {}

    fun seekForward()

    fun seekBack()

    fun seekToLiveEdge()

    @get:Throws(InterruptedException::class)
    val deviceAudioVolume: Int get() = 0

    /**
     * Expression-bodied Unit default, so setting the device volume does nothing unless overridden.
     */
    fun setDeviceAudioVolume(volume: Int) = Unit

    @get:Throws(InterruptedException::class)
    val deviceAudioMaxVolume: Int get() = 0

    /* playback property */

    val audioVolume: Float get() = 0f

    fun setAudioVolume(volume: Float) {}

    var repeatPlaybackOnStreamEnd: Boolean

    /* playback */

    fun seek(seekPositionMs: Long, seekPreference: SeekPreference? = null)

    /* thumbnail properties */
    fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap) -> Unit) {}

    /* media model */
    var playbackProperties: PlaybackProperties

    /* player UI*/
    val playerView: FrameLayout?
        get() = null

    val subtitleView: FrameLayout?
        get() = null

    val captionSettingSelector: CaptionSettingsSelector

    /**
     * A null default, like playerView and subtitleView, lets a player without ad views expose
     * none; callers must handle null rather than expect an empty list.
     */
    val adPlayerViews: List<FrameLayout>?
        get() = null

    val resizeMode: ResizeMode

    fun setResizeMode(resizeMode: ResizeMode) {}

    fun setSubtitleBottomMarginPosition(subtitleBottomMarginPosition: Int) {}

    /* others */

    fun dispose()

    /**
     * Typed Any? so the underlying engine object can be exposed without tying this interface to
     * its class; callers must cast it, and the default is null.
     */
    val rawPlayer: Any?
        get() = null

    val streamInfo: StreamInformation?
        get() = null

    val isLive: Boolean

    // AVOD
    val isPlayingAd: Boolean

    /**
     * Empty default, so a player without ad support ignores the ad request, listener and UI
     * preference it is given.
     */
    fun setAdsContext(
        adRequest: AdRequest,
        adEventListener: AdEventListener,
        adUIVisibilityPreference: IMAAdUIVisibilityPreference?
    ) {
    }

    var mediaSession: MediaSession?

    val isPlayingAudioStream: Boolean

    /**
     * The default of null means the implementation states no preferred MIME types for the given
     * track type.
     */
    fun getPreferredMimeTypes(type: TrackVariantInfo.Type): Array<String>? = null
}
