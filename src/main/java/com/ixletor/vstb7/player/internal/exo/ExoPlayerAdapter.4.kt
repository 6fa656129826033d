package com.ixletor.vstb7.player.internal.exo

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.common.Timeline
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.session.MediaSession
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.SubtitleView
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.AudioTrackRole
import com.ixletor.vstb7.player.MediaPlaylistControllable
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.internal.exo.ima.ExoPlayerIMAAdapter
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.internal.exo.text.ExoCaptionSettingsSelector
import com.ixletor.vstb7.player.internal.exo.util.matchesRoleFilter
import com.ixletor.vstb7.player.model.ResizeMode
import com.ixletor.vstb7.player.model.TrackVariantInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@UnstableApi
internal class ExoPlayerAdapter (
    private val renderingView: View?,
    private val renderingSurface: Surface?,
    private val listener: PlayerAdapter.Listener,
    private val appContext: Context,
    private val playbackLooper: Looper? = null,
    private val preferredAudioLanguage: AudioLanguageInfo? = null,
) : PlayerAdapter, MediaPlaylistControllable {
    private var drmSessionManager: DefaultDrmSessionManager? = null
    private var exoRenderingFrame: FrameLayout? = null
    private var mediaSession: MediaSession? = null
    private var drmPrepared: Boolean = false
    private val exoPlayerMediaPlaylistAdapter: ExoPlayerMediaPlaylistAdapter = ExoPlayerMediaPlaylistAdapter(this)
    private val adapterLogger = Logger.getLogger(this)
    private val exoAnalyticsCollector = DefaultAnalyticsCollector(Clock.DEFAULT)
    private val adaptedPlayerScope = CoroutineScope(Dispatchers.Main)
    private val exoPlayerListener = ExoPlayerListener()
    private val exoPlayerComponentListener = ExoPlayerComponentListener()
    private var exoPlayer: ExoPlayer? = null
    private var exoSubtitleView: SubtitleView? = null
    private var exoRenderingSurface: Surface? = null
    private var exoRenderingView: View? = null
    private var exoRenderingFrameParent : FrameLayout = FrameLayout(appContext)
    private var aspectRatioFrameLayout: AspectRatioFrameLayout? = null
    private var exoCaptionSettingsSelector: ExoCaptionSettingsSelector
    private var exoPlayerIMAAdapter: ExoPlayerIMAAdapter? = null
    private var exoRenderingFrameLayoutParams: ViewGroup.LayoutParams? = null
    private val playerRecoveryAttempts = mutableMapOf<Int, PlayerRecoveryAttempt>()
    private var playerRecoveryError: Error? = null


    /**
     * The parent frame is passed only to resolve layout params. With attachToRoot false, the
     * inflated view is not added to it.
     */
    private fun prepareRenderingViewFor() {
        // Inflate the rendering frame
        exoRenderingFrame = (LayoutInflater.from(appContext)
            .inflate(R.layout.exo_rendering_view, exoRenderingFrameParent, false)) as FrameLayout?

        aspectRatioFrameLayout = exoRenderingFrame?.findViewById<AspectRatioFrameLayout>(R.id.exo_rendering_frame)!!

        if (aspectRatioFrameLayout != null) {
            exoSubtitleView = SubtitleView(appContext).also { subtitleView ->
                exoCaptionSettingsSelector.setSubtitleView(subtitleView)
            }
            // Layout params are applied only if some were stored earlier. Otherwise the inflated
            // ones stay.
            exoRenderingFrameLayoutParams?.let { aspectRatioFrameLayout!!.layoutParams = it }
            aspectRatioFrameLayout!!.setBackgroundColor(Color.BLACK)

            // The adapter creates its own SurfaceView only when the caller supplied neither a view
            // nor a surface. The component listener is registered on the holder to track the
            // surface's lifecycle.
            if (renderingView == null && renderingSurface == null) {
                adapterLogger.trace { "Creating own surface for rendering video" }
                exoRenderingView = SurfaceView(appContext).also {
                    it.holder.addCallback(exoPlayerComponentListener)
                    it.tag = "QPVideoRenderingSurface"
                }
                // This is just a surface on which to render video; it is kept at the bottom
                aspectRatioFrameLayout!!.addView(exoRenderingView, 0)
            } else {
                // When both a view and a surface are supplied, the view takes precedence and the
                // surface is ignored.
                renderingView?.let { nonNullRenderingView ->
                    adapterLogger.trace { "Using the view that the application supplied for rendering video" }
                    exoRenderingView = nonNullRenderingView
                    // An Android view can have only one parent. Adding it to the frame while it is
                    // still attached elsewhere would throw IllegalStateException.
                    if (nonNullRenderingView.parent != null) {
                        // If the parent is not null, remove it from its current parent
                        (exoRenderingView!!.parent as ViewGroup?)!!.removeView(nonNullRenderingView)
                    }
                    setVideoRenderingView(nonNullRenderingView)
                } ?: renderingSurface?.let { nonNullSurface ->
                    adapterLogger.trace { "Using the surface that the application supplied for rendering video" }
                    exoRenderingSurface = nonNullSurface
                    setVideoSurface()
                }
            }

            // Index 1 places the subtitle view above the frame's first child, so captions draw
            // over the video.
            exoRenderingFrame?.addView(exoSubtitleView, 1)
            // The frame is handed to the listener only after the video target and subtitle view
            // are in place.
            listener.onPlayerViewAvailable(exoRenderingFrame!!)
            adapterLogger.trace { "Playback properties: ${getPlaybackProperties()}" }
        }
    }

    /**
     * Marks DRM as unprepared before any release work. When a player exists, the release is posted
     * to its playback looper so it runs on that thread. Without a player it runs on the calling
     * thread. In both paths the manager reference is cleared in finally, even if release throws.
     * In the posted path that clearing happens later, after this method has returned.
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

    private fun releasePlayer() {
        // Teardown runs on the main dispatcher and does nothing if no player is set. The order is
        // fixed: progress notifications stop first, then DRM release is queued before the player
        // is released. The listener event is sent last, after the player reference is cleared and
        // every helper is disposed.
        adaptedPlayerScope.launch {
            getExoPlayer()?.let {
                this@ExoPlayerAdapter.stopPlaybackProgressNotifier()
                this@ExoPlayerAdapter.releaseDrmSession()
                it.release()
                this@ExoPlayerAdapter.getAdapterLogger().trace { "Exoplayer released" }
                it.removeListener(this@ExoPlayerAdapter.exoPlayerListener)
                this@ExoPlayerAdapter.exoAnalyticsCollector.release()
                this@ExoPlayerAdapter.unsetVideoSurface()
                this@ExoPlayerAdapter.disposeRenderingView()
                this@ExoPlayerAdapter.setExoPlayer(null)
                getMediaSession()?.release()
                exoPlayerIMAAdapter?.disposeAdsContext()
                exoPlayerMediaPlaylistAdapter.dispose()
                this@ExoPlayerAdapter.getListener().onEvent(110)
            }
        }
    }

    /**
     * The attempt map and the stored error are always cleared together.
     */
    private fun resetPlayerRecoveryState() {
        playerRecoveryAttempts.clear()
        playerRecoveryError = null
    }

    /**
     * Only seekable items are adjusted. If the live offset has reached the window length, playback
     * jumps to the default position. For example, an offset of 31000 ms in a 30000 ms window
     * triggers the seek, while 29000 ms leaves the position alone.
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
            // Without a MIME type, any preferred MIME type already in the parameters is kept,
            // because buildUpon starts from the current values.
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
        val availableTracks = availableTrackVariants(TrackVariantInfo.Type.AUDIO)

        // The explicit language wins, then the constructor's preferred language. A null result
        // means tracks of any language qualify.
        val searchLanguage = preferredLanguage ?: preferredAudioLanguage?.languageCode

        adapterLogger.trace { "Selecting Dolby track - language: $searchLanguage, codecs: ${preferredMimeTypes.toList()}, roles: $preferredRoles" }

        // Try each codec in order of preference
        for (preferredCodec in preferredMimeTypes) {
            // Codecs are tried in array order. The first codec with at least one track that passes
            // the language and role filters decides the selection, even if a later codec also has
            // a match.
            val matchingTracks = availableTracks.filter { track ->
                track.mimeType == preferredCodec
            }.filter { track ->
                // Keep only tracks in the searched language, if there is one
                searchLanguage == null || track.languageCode == searchLanguage
            }

            // Now use roles to select one that matches
            val selectedTrack = matchingTracks
                .firstOrNull { track -> matchesRoleFilter(track, preferredRoles) }

            if (selectedTrack != null) {
                adapterLogger.info { "Selected Dolby track: language=${selectedTrack.languageCode}, codec=${selectedTrack.mimeType}, roles=${selectedTrack.roles}" }
                setPreferredTrackVariant(TrackVariantInfo.Type.AUDIO, selectedTrack)
                return
            }
        }

        // Reached only when no codec produced a match. The current track selection is left
        // unchanged.
        adapterLogger.warn { "No Dolby track found for language: $searchLanguage, roles: $preferredRoles" }
    }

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

    private fun applyResizeMode(resizeMode: ResizeMode) {
        // Does nothing until the rendering view has been prepared.
        aspectRatioFrameLayout?.resizeMode = resizeMode.toExoResizeMode()
    }

}
