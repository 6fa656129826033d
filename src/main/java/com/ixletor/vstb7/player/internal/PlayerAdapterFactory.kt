package com.ixletor.vstb7.player.internal

import android.content.Context
import android.os.Looper
import android.view.Surface
import android.view.View

import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.AudioLanguageInfo
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.PlaylistPreloadConfiguration
import com.ixletor.vstb7.player.audio.browser.internal.AudioContentMediaControllerAdapter
import com.ixletor.vstb7.player.internal.exo.ExoPlayerAdapter
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.playlist.ExoPlayerMediaPlaylistAdapter
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference

/**
 * In media3 this marks the whole factory as unstable API, so every caller must opt in as well.
 */
@UnstableApi
internal class PlayerAdapterFactory {

    /**
     * Creates an ExoPlayer adapter based on the provided configuration parameters.
     *
     * @param playbackLooper The Looper for playback operations. Can be null. - Optional.
     * @param contentURL The URL or file path of the content to be played.
     * @param mediaType The type of media content to be played.
     * @param licenseURL The URL for obtaining DRM licenses, if required.
     * @param drmScheme The DRM scheme to be used for content protection.
     * @param downloadID The ID for downloaded content. Defaults to [contentURL]. - Optional.
     * @param mediaPlaylistItems List of media items in the playlist. Can be null. - Optional
     * @param appContext The application context required for certain player operations.
     * @param userAgent Custom user agent string for HTTP operations. Can be null. - Optional
     * @param playbackProperties Additional playback configuration properties.
     * @param repeatPlaybackOnStreamEnd Whether to automatically repeat playback when stream ends.
     * @param listener The listener to receive playback state updates.
     * @param networkStack The network transport stack used for media streaming.
     * @param mediaMetadata Metadata for the media item. Can be null. - Optional
     * @param preferredAudioMimeTypes Array of preferred audio MIME types. Can be null. - Optional
     * @param preferredVideoMimeTypes Array of preferred video MIME types. Can be null. - Optional
     * @param preferredSubtitleLanguage Preferred subtitle language code. Can be null. - Optional
     * @param preferredAudioLanguage Preferred audio language. Can be null. - Optional
     * @param seekPreference The seek accuracy preference for seeking operations
     * @param renderingView The View used for video rendering. Can be null. - Optional
     * @param renderingSurface The Surface used for video rendering. Can be null. - Optional
     * @param logger Optional Logger instance for logging. Uses default adapter logger if null.
     * @param customHeaders Custom HTTP headers for content requests. Can be null. - Optional
     * @param decoderConfiguration The decoder configuration settings.
     * @param excludeMediaSession Whether to exclude media session from the playback.
     * @param preloadConfiguration Configuration for playlist preloading behavior. Can be null. - Optional
     *
     * @return A PlayerAdapter instance configured with the specified parameters.
     */
    fun createAdapter(
        playbackLooper: Looper? = null,
        contentURL: String,
        mediaType: MediaType,
        licenseURL: String?,
        drmScheme: DRMScheme,
        downloadID: String = contentURL,
        mediaPlaylistItems: List<MediaPlaylistItem>? = null,
        appContext: Context,
        userAgent: String? = null,
        playbackProperties: PlaybackProperties,
        repeatPlaybackOnStreamEnd: Boolean,
        listener: PlayerAdapter.Listener,
        networkStack: NetworkStack,
        mediaMetadata: MediaMetadata? = null,
        preferredAudioMimeTypes: Array<String>? = null,
        preferredVideoMimeTypes: Array<String>? = null,
        preferredSubtitleLanguage: String? = null,
        preferredAudioLanguage: AudioLanguageInfo? = null,
        seekPreference: SeekPreference? = null,
        renderingView: View? = null,
        renderingSurface: Surface? = null,
        logger: Logger? = null,
        customHeaders: Map<String, String>? = null,
        decoderConfiguration: DecoderConfiguration,
        excludeMediaSession: Boolean,
        preloadConfiguration: PlaylistPreloadConfiguration? = null
    ): PlayerAdapter {
        // This one logger, the caller's or the default adapter logger, is the only one given to
        // the player adapter.
        val adapterLogger = logger ?: defaultAdapterLogger
        // The playlist items and preload configuration reach the player only through this playlist
        // adapter; a null item list is passed on as is. It is built before the player adapter
        // because it is handed to it as a constructor argument.
        val exoPlayerMediaPlaylistAdapter =
            ExoPlayerMediaPlaylistAdapter(appContext, mediaPlaylistItems, preloadConfiguration)

        // Currently only ExoPlayer adapter is being supported

        return ExoPlayerAdapter(
            playbackLooper = playbackLooper,
            contentURL = contentURL,
            mediaType = mediaType,
            licenseURL = licenseURL,
            drmScheme = drmScheme,
            downloadID = downloadID,
            appContext = appContext,
            userAgent = userAgent,
            playbackProperties = playbackProperties,
            listener = listener,
            networkStack = networkStack,
            mediaMetadata = mediaMetadata,
            preferredAudioMimeTypes = preferredAudioMimeTypes,
            preferredVideoMimeTypes = preferredVideoMimeTypes,
            preferredSubtitleLanguage = preferredSubtitleLanguage,
            preferredAudioLanguage = preferredAudioLanguage,
            seekPreference = seekPreference,
            renderingView = renderingView,
            renderingSurface = renderingSurface,
            customHeaders = customHeaders,
            repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            exoPlayerMediaPlaylistAdapter = exoPlayerMediaPlaylistAdapter,
            decoderConfiguration = decoderConfiguration,
            adapterLogger = adapterLogger,
            excludeMediaSession = excludeMediaSession,
            preloadConfiguration = preloadConfiguration
        )
    }

    /**
     * Creates an AudioContentMediaControllerAdapter.
     *
     * @return The shared instance of [AudioContentMediaControllerAdapter].
     */
    fun createAudioAdapter() = AudioContentMediaControllerAdapter.getInstance()

}
