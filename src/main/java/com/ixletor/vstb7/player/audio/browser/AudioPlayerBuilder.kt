/*
 * Builds an audio Player. It checks the context and the playlist, then takes the stream URL, media
 * type and DRM settings from the first playlist item. These go to a CorePlayer together with the
 * inherited builder settings, and background audio playback is always on. The fluent setters store
 * extra options on the builder before build runs.
 */
package com.ixletor.vstb7.player.audio.browser

import android.app.Application
import android.content.Context

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.MediaPlaylistPlayerBuilder
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerGlobalResources
import com.ixletor.vstb7.player.audio.browser.notification.PlayerNotificationProperties
import com.ixletor.vstb7.player.internal.CorePlayer
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

/**
 * The context a player is built with; on Android an [Application].
 */
typealias PlatformContext = Any

/**
 * This class implements the [Player]
 * builder that handles all data and service
 * properties provided by [Player.Builder]
 * and [MediaPlaylistPlayerBuilder] builders.
 */
@UnstableApi
class AudioPlayerBuilder internal constructor(): MediaPlaylistPlayerBuilder() {
    /**
     * Stays null unless playerNotificationProperties is called. It is passed to CorePlayer as is
     * when build runs.
     */
    private var playerNotificationProperties: PlayerNotificationProperties? = null
    private var isPlayerForHeadUnit: Boolean? = null

    /**
     * Each check throws IllegalStateException when it fails. Build therefore needs an Application
     * context and at least one playlist item.
     */
    override fun build(platformContext: PlatformContext?): Player {
        check(platformContext is Application)
        check(this.mediaPlaylistItems.isNotEmpty())
        // Only the first item supplies the URL, media type and DRM settings, but the whole list is
        // still passed to CorePlayer as mediaPlaylistItems.
        val url = this.mediaPlaylistItems[0].baseConfiguration.contentURL
        val downloadID = this.mediaPlaylistItems[0].downloadConfiguration?.downloadID
        // A download ID takes precedence over the URL as the content ID. When the first item has
        // no download configuration or no download ID, the content URL is used.
        val contentID = (downloadID ?: url)
        val mediaType = this.mediaPlaylistItems[0].baseConfiguration.mediaType
        val drmLicenseURL = this.mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // Widevine is used whenever the first item has no DRM configuration or its configuration
        // has no scheme set.
        val drmScheme = this.mediaPlaylistItems[0].drmConfiguration?.drmScheme ?: DRMScheme.WIDEVINE
        return CorePlayer(playbackLooper = PlayerGlobalResources.playbackLooper,
            contentURL = url,
            mediaType = mediaType,
            licenseURL = drmLicenseURL,
            drmScheme = drmScheme,
            downloadID = contentID,
            mediaPlaylistItems = this.mediaPlaylistItems,
            appContext = platformContext as Context,
            playerLogger = this.logger,
            userAgent = this.userAgent,
            playbackProperties = this.playbackProperties,
            null,
            null,
            null,
            allowPlaybackOnInsecureDevice = this.allowPlaybackOnInsecureDevice,
            additionalSecurityPolicy = this.additionalSecurityPolicy,
            repeatPlaybackOnStreamEnd = this.repeatPlaybackOnStreamEnd,
            networkStack = this.networkStack,
            null,
            null,
            null,
            preferredSubtitleLanguage = this.preferredSubtitleLanguage,
            preferredAudioLanguage = this.preferredAudioLanguage,
            seekPreference = this.seekPreference,
            renderingView = this.renderingView,
            renderingSurface = this.renderingSurface,
            customHeaders = this.customHeaders,
            decoderConfiguration = this.decoderConfiguration,
            enableBackgroundAudioPlayback = true,
            playerNotificationProperties = this.playerNotificationProperties,
            excludeMediaSession = this.excludeMediaSession)
    }

    /**
     * Fluent setter that stores the flag and returns this builder for chaining. Calling it without
     * an argument stores false.
     */
    fun isPlayerForHeadUnit(isPlayerForHeadUnit: Boolean = false): AudioPlayerBuilder{
        this.isPlayerForHeadUnit = isPlayerForHeadUnit
        return this
    }
    /**
     * Fluent setter that stores the properties for build and returns this builder for chaining.
     */
    fun playerNotificationProperties(playerNotificationProperties: PlayerNotificationProperties): AudioPlayerBuilder{
        this.playerNotificationProperties = playerNotificationProperties
        return this
    }

}
