package com.ixletor.vstb7.player.internal.exo.util

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Assertions
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ima.ImaServerSideAdInsertionUriBuilder
import com.ixletor.vstb7.player.MediaPlaylistItem
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import java.util.UUID

/**
 * Fetch the [DRMScheme] associated with the given [UUID]
 *
 * @param exoUUID: [UUID] of the type of the DRM scheme used in Exo player
 *
 * @return the [DRMScheme] associated to given [UUID]
 */
internal fun getDRMScheme(exoUUID: UUID): DRMScheme {
    // Any UUID not listed maps to WIDEVINE, so converting a scheme to a UUID and back does not
    // round-trip for other schemes.
    return when (exoUUID) {
        C.WIDEVINE_UUID -> {
            DRMScheme.WIDEVINE
        }
        C.PLAYREADY_UUID -> {
            DRMScheme.PLAYREADY
        }
        C.CLEARKEY_UUID -> {
            DRMScheme.CLEARKEY
        }
        else -> DRMScheme.WIDEVINE
    }
}

/**
 * Fetches the exo friendly mime type for the given [MediaType]
 *
 * @param mediaType: Given [MediaType] which is vstb7 friendly type
 * @return: Exo friendly string with mime type
 */
@Suppress("KotlinConstantConditions")
internal fun getExoMimeType(
    mediaType: MediaType
): String? {
    // Any other media type returns null, meaning no MIME type is given to the player.
    return when (mediaType) {
        MediaType.DASH -> MimeTypes.APPLICATION_MPD
        MediaType.HLS -> MimeTypes.APPLICATION_M3U8
        MediaType.SMOOTH_STREAMING -> MimeTypes.APPLICATION_SS
        else -> null
    }
}

/**
 * Fetch the exo friendly [UUID] associated with the given [DRMScheme]
 *
 * @param drmScheme: [DRMScheme] to map to the UUID used in Exo player
 *
 * @return the exo friendly [UUID] associated to given [DRMScheme]
 */
internal fun getExoUUID(drmScheme: DRMScheme): UUID {
    // Schemes not listed fall back to the Widevine UUID.
    return when (drmScheme) {
        DRMScheme.WIDEVINE -> {
            C.WIDEVINE_UUID
        }
        DRMScheme.PLAYREADY -> {
            C.PLAYREADY_UUID
        }
        DRMScheme.CLEARKEY -> {
            C.CLEARKEY_UUID
        }
        else -> C.WIDEVINE_UUID
    }
}

/**
 * Fetches the [MediaType] for the given exo friendly type
 *
 * @param exoMimeType: [String] which is exo friendly mime type
 * @return: vstb7 friendly [MediaType]
 */
@Suppress("KotlinConstantConditions")
internal fun getMediaType(
    exoMimeType: String?
) = exoMimeType?.let {
    // A null MIME type and an unrecognised one both map to OTHER.
    when (it) {
        MimeTypes.APPLICATION_MPD -> MediaType.DASH
        MimeTypes.APPLICATION_M3U8 -> MediaType.HLS
        MimeTypes.APPLICATION_SS -> MediaType.SMOOTH_STREAMING
        else -> MediaType.OTHER
    }
} ?: MediaType.OTHER

/**
 * Only fields that are non-null are set on the builder. The format must be DASH or HLS; any other
 * format makes checkState throw IllegalStateException before the URL is built.
 */
@UnstableApi
@Suppress("ComplexMethod")
internal fun maybeBuildAdTagURL(adRequest: MediaPlaylistItem.AdsConfiguration.AdRequest): String {
    // Configure the ad tag wrapper.
    val builder = ImaServerSideAdInsertionUriBuilder()

    //Optional Ads id
    adRequest.adsId?.let { adsId ->
        builder.setAdsId(adsId)
    }

    //Optional api key
    adRequest.apiKey?.let { apiKey ->
        builder.setApiKey(apiKey)
    }

    //Optional content url
    adRequest.contentUrl?.let { contentUrl ->
        builder.setContentUrl(contentUrl)
    }

    //Optional stream activity monitor id
    adRequest.streamActivityMonitorId?.let { streamActivityMonitorId ->
        builder.setStreamActivityMonitorId(streamActivityMonitorId)
    }

    //Optional manifest suffix
    adRequest.manifestSuffix?.let { manifestSuffix ->
        builder.setManifestSuffix(manifestSuffix)
    }

    //Optional ad tag parameters
    adRequest.adTagParameters?.let { adTagParams ->
        if (adTagParams.isNotEmpty())
            // An empty parameter map is skipped rather than passed to the builder.
            builder.setAdTagParameters(adTagParams)
    }

    //Optional loadVideo timeout
    adRequest.loadMediaTimeoutMs?.let { loadMediaTimeout ->
        //IMA SDK takes the timeout as an Int, hence the explicit conversion.
        builder.setLoadVideoTimeoutMs(loadMediaTimeout.toInt())
    }

    //Format type
    adRequest.format.let { format ->
        when (format) {
            MediaType.DASH -> builder.setFormat(C.CONTENT_TYPE_DASH)
            MediaType.HLS -> builder.setFormat(C.CONTENT_TYPE_HLS)
            else -> {
                //UnSupported Format type.
                Assertions.checkState(false)
            }
        }
    }

    //Optional video id
    adRequest.videoId?.let { videoId ->
        builder.setVideoId(videoId)
    }

    //Optional content source id
    adRequest.contentSourceId?.let { contentSourceId ->
        builder.setContentSourceId(contentSourceId)
    }

    //Optional asset key
    adRequest.assetKey?.let { assetKey ->
        builder.setAssetKey(assetKey)
    }

    //Optional auth token
    adRequest.authToken?.let { authToken ->
        builder.setAuthToken(authToken)
    }

    // Returns the built Uri in its string form.
    return builder.build().toString()
}
