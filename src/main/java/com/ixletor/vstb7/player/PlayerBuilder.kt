/*
 * Collects playback settings through chained setters, each of which overwrites one or more private
 * fields and returns the same builder, then hands them all to a CorePlayer in build. Fields start
 * at the defaults declared here, so anything never set reaches CorePlayer as that default or as
 * null. Setters can be called in any order and repeated, and the last call wins. build reads the
 * fields without clearing them, so the same builder can build again with the same settings. build
 * also takes the shared playback looper from PlayerGlobalResources, which stays null until
 * acquirePlayerResources has run.
 */
package com.ixletor.vstb7.player

import android.app.Application
import android.content.Context
import android.view.Surface
import android.view.View
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.internal.defaultCorePlayerLogger
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.DecoderConfiguration
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.SeekPreference
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

@UnstableApi
open class PlayerBuilder {
    /**
     * build reads this both as the media address and as the download key when downloadID is blank.
     */
    var mediaURL = ""
    private var mediaType = MediaType.DASH
    private var drmLicenseURL: String? = null
    private var drmScheme = DRMScheme.WIDEVINE
    /**
     * Empty by default, which makes build fall back to mediaURL.
     */
    private var downloadID = ""
    private var userAgent: String? = null
    private var playbackProperties = PlaybackProperties()
    private var logger = defaultCorePlayerLogger
    private var thumbnailPreviewEndpointUrl: String? = null
    private var maxConcurrentThumbnailDownloads: Int? = null
    private var thumbnailPreviewConfig: ThumbnailPreviewConfig? = null

    /**
     * Cleared only by enableSecurityChecks, and once that has been called this builder keeps it
     * false.
     */
    private var allowPlaybackOnInsecureDevice = true
    /**
     * Replaced only when enableSecurityChecks receives a non-null list, and stays empty otherwise.
     */
    private var additionalSecurityPolicy: List<Int> = listOf()
    private var repeatPlaybackOnStreamEnd = false
    private var networkStack = NetworkStack.BUILT_IN
    private var mediaMetadata: MediaMetadata? = null
    private var preferredVideoMimeTypes: Array<String>? = null
    private var preferredAudioMimeTypes: Array<String>? = null
    private var preferredSubtitleLanguage: String? = null
    private var preferredAudioLanguage: AudioLanguageInfo? = null
    private var seekPreference: SeekPreference? = null
    private var renderingView: View? = null
    private var renderingSurface: Surface? = null
    private var customHeaders : MutableMap<String, String>? = null
    private var decoderConfiguration: DecoderConfiguration = DecoderConfiguration()
    private var excludeMediaSession = false

    fun mediaURL(url: String): PlayerBuilder {
        this.mediaURL = url
        return this
    }

    fun mediaType(type: MediaType): PlayerBuilder {
        this.mediaType = type
        return this
    }

    fun drmLicenseURL(url: String): PlayerBuilder {
        this.drmLicenseURL = url
        return this
    }

    fun drmScheme(scheme: DRMScheme): PlayerBuilder {
        this.drmScheme = scheme
        return this
    }

    fun downloadID(id: String): PlayerBuilder {
        this.downloadID = id
        return this
    }

    fun userAgent(agent: String): PlayerBuilder {
        this.userAgent = agent
        return this
    }

    fun playbackProperties(properties: PlaybackProperties): PlayerBuilder {
        this.playbackProperties = properties
        return this
    }

    fun logger(logger: Logger): PlayerBuilder {
        this.logger = logger
        return this
    }

    fun repeatPlaybackOnStreamEnd(repeatPlayback: Boolean): PlayerBuilder {
        this.repeatPlaybackOnStreamEnd = repeatPlayback
        return this
    }

    fun preferredVideoMimeTypes(preferredVideoMimeTypes: Array<String>): PlayerBuilder {
        this.preferredVideoMimeTypes = preferredVideoMimeTypes
        return this
    }

    fun preferredAudioMimeTypes(preferredAudioMimeTypes: Array<String>): PlayerBuilder {
        this.preferredAudioMimeTypes = preferredAudioMimeTypes
        return this
    }

    fun preferredSubtitleLanguage(languageCode: String): PlayerBuilder {
        this.preferredSubtitleLanguage = languageCode
        return this
    }

    fun seekPreference(seekPreference: SeekPreference): PlayerBuilder {
        this.seekPreference = seekPreference
        return this
    }

    fun preferredAudioLanguage(language: AudioLanguageInfo): PlayerBuilder {
        this.preferredAudioLanguage = language
        return this
    }

    /**
     * Calling this with no argument puts the stack back to BUILT_IN and undoes an earlier choice.
     */
    fun networkStack(networkStack: NetworkStack = NetworkStack.BUILT_IN): PlayerBuilder {
        this.networkStack = networkStack
        return this
    }

    fun mediaMetadata(mediaMetadata: MediaMetadata): PlayerBuilder {
        this.mediaMetadata = mediaMetadata
        return this
    }

    fun setRenderingView(view: View): PlayerBuilder {
        this.renderingView = view
        return this
    }

    fun setRenderingSurface(surface: Surface): PlayerBuilder {
        this.renderingSurface = surface
        return this
    }

    fun thumbnailPreviewProperties(
        thumbnailPreviewEndpointUrl: String,
        maxConcurrentThumbnailDownloads: Int? = null,
        thumbnailPreviewConfig: ThumbnailPreviewConfig? = null
    ): PlayerBuilder {
        // Each call overwrites all three fields. A second call that omits the optional arguments
        // resets the download limit and the preview config to null.
        this.thumbnailPreviewEndpointUrl = thumbnailPreviewEndpointUrl
        this.maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads
        this.thumbnailPreviewConfig = thumbnailPreviewConfig
        return this
    }

    fun enableSecurityChecks(policies: List<Int>? = null): PlayerBuilder {
        // Passing null keeps whatever list an earlier call set. For example,
        // enableSecurityChecks(listOf(1)) followed by enableSecurityChecks() leaves the list as
        // [1].
        this.allowPlaybackOnInsecureDevice = false
        policies?.let { additionalSecurityPolicy = it }
        return this
    }

    fun setCustomHeaders(customHeaders: MutableMap<String, String>?): PlayerBuilder {
         // Stores the caller's map object itself, so entries changed in it before build are the
         // ones passed on. Passing null clears headers set earlier.
         this.customHeaders = customHeaders
         return this
    }

    fun setDecoderConfiguration(decoderConfiguration: DecoderConfiguration): PlayerBuilder {
        this.decoderConfiguration = decoderConfiguration
        return this
    }

    fun excludeMediaSession(excludeMediaSession: Boolean): PlayerBuilder {
        this.excludeMediaSession = excludeMediaSession
        return this
    }

    /**
     * Build the player instance
     */
    open fun build(platformContext: Any?): Player {
        // Throws IllegalStateException for null or for any context that is not an Application,
        // before anything is constructed.
        check(platformContext is Application)

        // A blank ID such as "" or "  " gives mediaURL, while a non-blank ID such as "ep42" is
        // passed unchanged.
        val download = downloadID.ifBlank { mediaURL }

        // Creates a new CorePlayer from the current field values on each call. The looper is null
        // here unless PlayerGlobalResources.acquirePlayerResources ran first, and the Context cast
        // holds because of the check above.
        return CorePlayer(PlayerGlobalResources.playbackLooper, mediaURL, mediaType, drmLicenseURL, drmScheme,
            download, null, appContext = platformContext as Context,
            playerLogger = logger, userAgent = userAgent, playbackProperties = playbackProperties,
            thumbnailPreviewURL = thumbnailPreviewEndpointUrl, maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads,
            thumbnailPreviewConfig = thumbnailPreviewConfig, allowPlaybackOnInsecureDevice = allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = additionalSecurityPolicy, repeatPlaybackOnStreamEnd = repeatPlaybackOnStreamEnd,
            networkStack = networkStack, mediaMetadata = mediaMetadata, preferredAudioMimeTypes = preferredAudioMimeTypes,
            preferredVideoMimeTypes = preferredVideoMimeTypes, preferredSubtitleLanguage = preferredSubtitleLanguage,
            preferredAudioLanguage = preferredAudioLanguage, seekPreference = seekPreference, renderingView = renderingView,
            renderingSurface = renderingSurface, customHeaders = customHeaders, decoderConfiguration = decoderConfiguration,
            excludeMediaSession = excludeMediaSession)
    }
}
