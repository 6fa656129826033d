/*
 * Converts between the player's MediaPlaylistItem model and media3 MediaItem, in both directions
 * and for single items and lists, and maps item transition reasons to trigger codes. toMediaItem
 * stores customMetadata in MediaMetadata extras under PARAM_CUSTOM_METADATA, and
 * toMediaPlaylistItem reads it back, so custom metadata survives a round trip. DRM settings are
 * carried only when a license URI is present, and ads settings as a single ad tag URL.
 * toIncludeMetadataConfiguration chains both directions to rebuild an item with another item's ID
 * and metadata.
 */
package com.ixletor.vstb7.player.internal.exo.playlist

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.internal.exo.util.getDRMScheme
import com.ixletor.vstb7.player.internal.exo.util.getExoMimeType
import com.ixletor.vstb7.player.internal.exo.util.getExoUUID
import com.ixletor.vstb7.player.internal.exo.util.getMediaType
import com.ixletor.vstb7.player.internal.exo.util.maybeBuildAdTagURL
import com.ixletor.vstb7.player.model.MediaType

/**
 * Media ID given to a MediaItem whose playlist item has none.
 */
private const val DEFAULT_MEDIA_ID = ""
/**
 * Key under which custom metadata travels in MediaMetadata extras; toMediaItem writes it and
 * toMediaPlaylistItem reads it.
 */
const val PARAM_CUSTOM_METADATA = "custom-metadata"

/**
 * Maps Exo's media item transition reason to the playlist item transition trigger code.
 */
internal fun getMediaPlaylistItemTransitionTrigger(exoReason: Int) : Int {
    // Each listed Exo reason gets its own code; any other reason falls back to the code used for
    // AUTO.
    return when (exoReason) {
        Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> 101
        Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> 102
        Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> 100
        Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> 103
        else -> 101
    }
}

/**
 * Rebuilds the Exoplayer's [MediaItem], taking content URL, [MediaType], DrmConfiguration and AdsConfiguration
 * from this MediaItem and media id, [MediaMetadata] and custom metadata from [MediaPlaylistItem].
 *
 * @param mediaPlaylistItem The QP's model-[MediaPlaylistItem], providing the metadata
 * @return New MediaItem, with optional fields taken over from [mediaPlaylistItem]
 */
@UnstableApi
fun MediaItem.toIncludeMetadataConfiguration(mediaPlaylistItem: MediaPlaylistItem) : MediaItem {

    // Content URL and media type come from this item's local configuration. The ID and both
    // metadata fields come from mediaPlaylistItem and replace this item's own.
    val baseConfiguration = MediaPlaylistItem.BaseConfiguration(
        contentURL = localConfiguration?.uri.toString(),
        mediaType = getMediaType(localConfiguration?.mimeType),
        mediaId = mediaPlaylistItem.baseConfiguration.mediaId,
        mediaMetadata = mediaPlaylistItem.baseConfiguration.mediaMetadata,
        customMetadata = mediaPlaylistItem.baseConfiguration.customMetadata
    )
    val mediaPlaylistItemBuilder = MediaPlaylistItem
        .Builder(baseConfiguration = baseConfiguration).apply {

            // DRM is copied only with a license URI; without one, the rebuilt item has no DRM
            // configuration.
            localConfiguration?.drmConfiguration?.let { drmConfig ->
                drmConfig.licenseUri?.let {
                    drmConfiguration(MediaPlaylistItem.DRMConfiguration(
                        drmScheme = getDRMScheme(drmConfig.scheme),
                        licenseURL = it.toString(),
                        licenseHeaders = drmConfig.licenseRequestHeaders))
                }
            }

            localConfiguration?.adsConfiguration?.let { exoAdsConfig ->
                val adRequest = MediaPlaylistItem.AdsConfiguration.AdRequest(adTagUrl = exoAdsConfig.adTagUri.toString())
                adsConfiguration(adsConfiguration = MediaPlaylistItem.AdsConfiguration(adRequest = adRequest))
            }
        }.build()

    // Going through toMediaItem means the rebuilt item's DRM, when present, is multi-session,
    // whatever the source item used.
    return mediaPlaylistItemBuilder.toMediaItem()

}

/**
 * Fill in some required details of exoMediaItem from [MediaPlaylistItem].
 */
@UnstableApi
fun MediaPlaylistItem.toMediaItem(): MediaItem {
    val player = this
    val mediaItemBuilder = MediaItem.Builder().apply {
        setUri(Uri.parse(player.baseConfiguration.contentURL))
        setMimeType(getExoMimeType(player.baseConfiguration.mediaType))
        setMediaId(player.baseConfiguration.mediaId ?: DEFAULT_MEDIA_ID)
        // mediaMetadata takes precedence: customMetadata goes into extras only when mediaMetadata
        // is null, and with neither set no metadata is applied.
        player.baseConfiguration.mediaMetadata?.let {
            setMediaMetadata(it)
        } ?: run {
            val extras = Bundle().apply {
                player.baseConfiguration.customMetadata?.let {
                    putString(PARAM_CUSTOM_METADATA, it)
                }
            }
            // The bundle is empty when customMetadata is null, and then no metadata is set from
            // it.
            if (! extras.isEmpty) {
                setMediaMetadata(
                    MediaMetadata.Builder().apply {
                        setExtras(extras)
                    }.build()
                )
            }
        }

        // Each DRM configuration is built as multi-session, and missing license headers become an
        // empty map.
        player.drmConfiguration?.let { drmConfig ->

            setDrmConfiguration(MediaItem.DrmConfiguration.Builder(getExoUUID(drmConfig.drmScheme))
                .setLicenseUri(Uri.parse(drmConfig.licenseURL))
                .setMultiSession(true)
                .setLicenseRequestHeaders(drmConfig.licenseHeaders ?: emptyMap())
                .build())
        }

        // A ready adTagUrl is used as it is. Only when it is null is a URL built from the
        // request's other properties.
        player.adsConfiguration?.let { exoAdsConfig ->
            //Setting entire preconfigured AdTag URL
            exoAdsConfig.adRequest.adTagUrl?.let {
                setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(it)).build())
            } ?: kotlin.run {
                val adTagUri = maybeBuildAdTagURL(adRequest = exoAdsConfig.adRequest)
                //AdTagUri build from AdProperties
                val adsConfig = MediaItem.AdsConfiguration.Builder(Uri.parse(adTagUri)).build()
                setAdsConfiguration(adsConfig)
            }
        }
    }
    return mediaItemBuilder.build()
}

/**
 * Convert list of [MediaPlaylistItem] to list of Exo's [MediaItem]
 * @return List of exo's internal [MediaItem]
 */
@UnstableApi
internal fun List<MediaPlaylistItem>.toMediaItems(): MutableList<MediaItem> {
    // Keeps the input order; an empty list gives an empty mutable list.
    return mutableListOf<MediaItem>().apply {
        this@toMediaItems.forEach { playlistItem ->
            add(playlistItem.toMediaItem())
        }
    }
}

/**
 * Fill in some required details of [MediaPlaylistItem] from exoMediaItem.
 *
 * @return Resolved [MediaPlaylistItem]
 */
internal fun MediaItem.toMediaPlaylistItem(): MediaPlaylistItem {
    val player = this
    // Null when the extras or the key are missing. mediaMetadata is also kept whole, so a later
    // toMediaItem reuses it with its extras.
    val customMetadata: String? = mediaMetadata.extras?.getString(PARAM_CUSTOM_METADATA)
    val baseConfiguration = MediaPlaylistItem.BaseConfiguration(
        contentURL = player.localConfiguration?.uri.toString(),
        mediaType = getMediaType(player.localConfiguration?.mimeType),
        mediaId = player.mediaId,
        mediaMetadata = player.mediaMetadata,
        customMetadata = customMetadata
    )

    val mediaPlaylistItemBuilder = MediaPlaylistItem
        .Builder(baseConfiguration = baseConfiguration).apply {

            // Same DRM and ads mapping as toIncludeMetadataConfiguration, with DRM copied only
            // when a license URI is present.
            player.localConfiguration?.drmConfiguration?.let { drmConfig ->
                drmConfig.licenseUri?.let {
                    drmConfiguration(MediaPlaylistItem.DRMConfiguration(
                        drmScheme = getDRMScheme(drmConfig.scheme),
                        licenseURL = it.toString(),
                        licenseHeaders = drmConfig.licenseRequestHeaders))
                }
            }

            player.localConfiguration?.adsConfiguration?.let { exoAdsConfig ->
                val adRequest = MediaPlaylistItem.AdsConfiguration.AdRequest(adTagUrl = exoAdsConfig.adTagUri.toString())
                adsConfiguration(adsConfiguration = MediaPlaylistItem.AdsConfiguration(adRequest = adRequest))
            }
        }

    return mediaPlaylistItemBuilder.build()
}

/**
 * Convert list of exoMediaItems to list of [MediaPlaylistItem].
 * @return List of [MediaPlaylistItem]
 */
internal fun List<MediaItem>.toMediaPlaylistItems() : MutableList<MediaPlaylistItem> {
    // Keeps the input order, converting each item on its own.
    return mutableListOf<MediaPlaylistItem>().apply {
        this@toMediaPlaylistItems.forEach { exoMediaItem ->
            add(exoMediaItem.toMediaPlaylistItem())
        }
    }
}
