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
 * This class implements the [Player]
 * builder that handles all data and service
 * properties provided by [Player.Builder]
 * and [MediaPlaylistPlayerBuilder] builders.
 */
@UnstableApi
class AudioPlayerBuilder internal constructor(): MediaPlaylistPlayerBuilder() {
    /**
     * Stays null unless set, and is passed to the player as it is.
     */
    private var playerNotificationProperties: PlayerNotificationProperties? = null
    private var isPlayerForHeadUnit: Boolean? = null

    /**
     * Fails with IllegalStateException unless given an Application and at least one playlist item.
     * Only the first item supplies the URL, content ID and DRM settings.
     */
    override fun build(platformContext: PlatformContext?): Player {
        check(platformContext is Application)
        check(this.mediaPlaylistItems.isNotEmpty())
        val url = this.mediaPlaylistItems[0].baseConfiguration.contentURL
        val downloadID = this.mediaPlaylistItems[0].downloadConfiguration?.downloadID
        // A download ID, when present, takes priority over the URL as the content ID.
        val contentID = (downloadID ?: url)
        val mediaType = this.mediaPlaylistItems[0].baseConfiguration.mediaType
        val drmLicenseURL = this.mediaPlaylistItems[0].drmConfiguration?.licenseURL
        // Falls back to Widevine when the first item has no DRM configuration or no scheme.
        val drmScheme = this.mediaPlaylistItems[0].drmConfiguration?.drmScheme ?: DRMScheme.WIDEVINE
        return CorePlayer(playbackLooper = PlayerGlobalResources.playbackLooper,
            url = url,
            mediaType = mediaType,
            drmLicenseURL = drmLicenseURL,
            drmScheme = drmScheme,
            contentID = contentID,
            mediaPlaylistItems = this.mediaPlaylistItems,
            context = platformContext as Context,
            logger = this.logger,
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
            renderingSurfaceView = this.renderingView,
            renderingSurfaceTexture = this.renderingSurface,
            customHeaders = this.customHeaders,
            decoderConfiguration = this.decoderConfiguration,
            isAudioContent = true,
            playerNotificationProperties = this.playerNotificationProperties,
            excludeMediaSession = this.excludeMediaSession)
    }

    fun isPlayerForHeadUnit(isPlayerForHeadUnit: Boolean = false): AudioPlayerBuilder{
        this.isPlayerForHeadUnit = isPlayerForHeadUnit
        return this
    }
    fun playerNotificationProperties(playerNotificationProperties: PlayerNotificationProperties): AudioPlayerBuilder{
        this.playerNotificationProperties = playerNotificationProperties
        return this
    }

}
