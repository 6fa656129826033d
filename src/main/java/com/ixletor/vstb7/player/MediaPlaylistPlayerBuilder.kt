/*
 * Collects player configuration through chained setters, each of which stores a value in a mutable
 * field and returns the same builder, and then turns that configuration into a CorePlayer in
 * build. The playlist items are the central state. build requires at least one item, and the first
 * item alone supplies the content URL, media type, DRM license URL and scheme, and content
 * identifier. The whole list is also passed on. All other fields are forwarded as set, or at their
 * defaults, together with the shared playback looper from PlayerGlobalResources.
 */
package com.ixletor.vstb7.player

import android.app.Application
import android.view.Surface
import android.view.View

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.defaultCorePlayerLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference

open class MediaPlaylistPlayerBuilder {

    /**
     * Grows with each mediaPlaylistItems or mediaPlaylistItem call and is never cleared here, so
     * repeated calls append. The item at index 0 decides the derived values in build.
     */
    internal var mediaPlaylistItems: MutableList<MediaPlaylistItem> = mutableListOf()
    internal var playbackProperties: PlaybackProperties = PlaybackProperties()
    internal var logger: Logger = defaultCorePlayerLogger
    /**
     * Starts true and is set to false only by enableSecurityChecks; nothing here sets it back.
     */
    internal var allowPlaybackOnInsecureDevice: Boolean = true
    internal var additionalSecurityPolicy: List<Int> = emptyList()
    internal var repeatPlaybackOnStreamEnd: Boolean = false
    internal var networkStack: NetworkStack = NetworkStack.BUILT_IN
    internal var userAgent: String? = null
    internal var renderingView: View? = null
    internal var renderingSurface: Surface? = null
    internal var preferredSubtitleLanguage: String? = null
    internal var preferredAudioLanguage: AudioLanguageInfo? = null
    /**
     * Overwritten by every mediaPlaylistItems call, and set to null when that call omits it;
     * mediaPlaylistItem leaves it unchanged.
     */
    private var playlistPreloadConfiguration: PlaylistPreloadConfiguration? = null
    internal var decoderConfiguration: DecoderConfiguration = DecoderConfiguration()
    internal var seekPreference: SeekPreference? = null
    internal var customHeaders: Map<String, String>? = null
    internal var excludeMediaSession: Boolean = false

    /**
     * Turns checks on for good on this builder. A null policies argument keeps the list set by an
     * earlier call, or the empty default.
     */
    fun enableSecurityChecks(policies: List<Int>? = null): MediaPlaylistPlayerBuilder {
        allowPlaybackOnInsecureDevice = false
        policies?.let { additionalSecurityPolicy = it }
        return this
    }

    fun mediaPlaylistItems(
        mediaPlaylistItems: List<MediaPlaylistItem>,
        playlistPreloadConfiguration: PlaylistPreloadConfiguration? = null
    ): MediaPlaylistPlayerBuilder {
        this.mediaPlaylistItems.addAll(mediaPlaylistItems)
        this.playlistPreloadConfiguration = playlistPreloadConfiguration
        return this
    }

    fun networkStack(networkStack: NetworkStack = NetworkStack.BUILT_IN): MediaPlaylistPlayerBuilder {
        this.networkStack = networkStack
        return this
    }

    @UnstableApi
    open fun build(platformContext: Any?): Player {

        // Throws IllegalStateException for null or any non-Application context, before any other
        // work is done.
        check(platformContext is Application)

        // Guards the index-0 reads below, so an empty playlist throws IllegalStateException
        // instead of IndexOutOfBoundsException.
        check(mediaPlaylistItems.isNotEmpty())

        val contentURL = mediaPlaylistItems[0].baseConfiguration.contentURL
        // Holds null unless userAgent was called, and is passed on as it is.
        val nonNullUserAgent = userAgent
        // Prefers the first item's download ID. With no download configuration or a null ID, the
        // content URL is used: for example, no download setup and URL u gives identifier u.
        val contentIdentifier = mediaPlaylistItems[0].downloadConfiguration?.downloadID ?: contentURL
        val mediaType: MediaType = mediaPlaylistItems[0].baseConfiguration.mediaType

        val licenseServerURL = mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // Without a DRM configuration the license URL above is null, and the scheme still falls
        // back to WIDEVINE.
        val drmScheme = mediaPlaylistItems[0].drmConfiguration?.drmScheme ?: DRMScheme.WIDEVINE

        // Parameters left out here keep the defaults of CorePlayer.
        return CorePlayer(
            PlayerGlobalResources.playbackLooper,
            contentURL,
            mediaType,
            licenseServerURL,
            drmScheme,
            contentIdentifier,
            mediaPlaylistItems,
            platformContext,
            logger,
            nonNullUserAgent,
            playbackProperties,
            null,
            null,
            null,
            allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd,
            networkStack,
            null,
            null,
            null,
            preferredSubtitleLanguage,
            preferredAudioLanguage,
            seekPreference,
            renderingView,
            renderingSurface,
            customHeaders,
            decoderConfiguration = decoderConfiguration,
            excludeMediaSession = excludeMediaSession,
            preloadConfiguration = playlistPreloadConfiguration
        )
    }

    /**
     * Replaces any earlier header map rather than merging with it.
     */
    fun customHeaders(customHeaders: Map<String, String>): MediaPlaylistPlayerBuilder {
        this.customHeaders = customHeaders
        return this
    }

    fun decoderConfiguration(decoderConfiguration: DecoderConfiguration): MediaPlaylistPlayerBuilder {
        this.decoderConfiguration = decoderConfiguration
        return this
    }
    fun excludeMediaSession(excludeMediaSession: Boolean): MediaPlaylistPlayerBuilder {
        this.excludeMediaSession = excludeMediaSession
        return this
    }

    fun logger(logger: Logger): MediaPlaylistPlayerBuilder {
        this.logger = logger
        return this
    }

    /**
     * Appends one item without touching the preload configuration set by mediaPlaylistItems.
     */
    fun mediaPlaylistItem(mediaPlaylistItem: MediaPlaylistItem): MediaPlaylistPlayerBuilder {
        this.mediaPlaylistItems.add(mediaPlaylistItem)
        return this
    }

    fun playbackProperties(properties: PlaybackProperties): MediaPlaylistPlayerBuilder {
        this.playbackProperties = properties
        return this
    }

    fun preferredAudioLanguage(language: AudioLanguageInfo): MediaPlaylistPlayerBuilder {
        this.preferredAudioLanguage = language
        return this
    }

    fun preferredSubtitleLanguage(languageCode: String): MediaPlaylistPlayerBuilder {
        this.preferredSubtitleLanguage = languageCode
        return this
    }

    fun renderingSurface(surface: Surface): MediaPlaylistPlayerBuilder {
        this.renderingSurface = surface
        return this
    }

    fun renderingView(view: View): MediaPlaylistPlayerBuilder {
        this.renderingView = view
        return this
    }

    fun repeatPlaybackOnStreamEnd(repeatPlayback: Boolean): MediaPlaylistPlayerBuilder {
        this.repeatPlaybackOnStreamEnd = repeatPlayback
        return this
    }

    fun seekPreference(seekPreference: SeekPreference): MediaPlaylistPlayerBuilder {
        this.seekPreference = seekPreference
        return this
    }

    fun userAgent(agent: String): MediaPlaylistPlayerBuilder {
        this.userAgent = agent
        return this
    }
}
