/*
 * Describes one playable item as an immutable bundle: a required base configuration plus optional
 * DRM, ad, download and advanced settings, each null unless given. Callers either construct
 * MediaPlaylistItem directly or use Builder, which holds the optional parts in mutable fields
 * until build copies them into a new item. The nested ad request implements the player's AdRequest
 * interface, so ad code can read its overridden properties through that type.
 */
package com.ixletor.vstb7.player

import androidx.media3.common.MediaMetadata
import com.ixletor.vstb7.player.ad.AdOverlayUIScope
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

data class MediaPlaylistItem(
    val baseConfiguration: BaseConfiguration,
    val drmConfiguration: DRMConfiguration? = null,
    val adsConfiguration: AdsConfiguration? = null,
    val downloadConfiguration: DownloadConfiguration? = null,
    val advancedConfiguration: AdvancedConfiguration? = null
) {
    data class BaseConfiguration(
        val contentURL: String,
        val mediaType: MediaType,
        val mediaId: String? = null,
        val mediaMetadata: MediaMetadata? = null,
        val customMetadata : String? = null
    )

    /**
     * drmScheme defaults to WIDEVINE, so a DRMConfiguration created with no arguments still names
     * a scheme while the license URL and headers stay null.
     */
    data class DRMConfiguration(
        val drmScheme: DRMScheme = DRMScheme.WIDEVINE,
        val licenseURL: String? = null,
        val licenseHeaders: Map<String, String>? = null
    )

    data class AdsConfiguration(
        val adRequest: AdRequest
    ) {
        /**
         * adTagUrl is the only var in this file, so it can be reassigned after construction.
         * loadMediaTimeoutMs defaults to 10,000 ms, format defaults to DASH, and adTagParameters
         * defaults to an empty map rather than null.
         */
        data class AdRequest(
            override var adTagUrl: String? = null,
            override val adOverlayUIScopes: List<AdOverlayUIScope> = emptyList(),
            override val loadMediaTimeoutMs: Int? = 10_000,
            override val languageTag: String? = null,

            val adsId: String? = null,
            val apiKey: String? = null,
            val format: MediaType = MediaType.DASH,
            val streamActivityMonitorId: String? = null,
            val adTagParameters: Map<String, String>? = emptyMap(),
            val manifestSuffix: String? = null,
            val contentUrl: String? = null,
            val contentSourceId: String? = null,
            val videoId: String? = null,
            val assetKey: String? = null,
            val authToken: String? = null,

        ) : com.ixletor.vstb7.player.ad.AdRequest
    }

    data class DownloadConfiguration(
        val downloadID: String
    )

    data class AdvancedConfiguration(
        val vastURL: String? = null,
        val vmapURL: String? = null,
        val webVttURL: String? = null
    )

    /**
     * Each setter overwrites any earlier value and returns the same Builder, so calls can be
     * chained. Any part that is never set stays null in the built item.
     */
    open class Builder(private var baseConfiguration: BaseConfiguration) {
        private var drmConfiguration: DRMConfiguration? = null
        private var adsConfiguration: AdsConfiguration? = null
        private var downloadConfiguration: DownloadConfiguration? = null
        private var advancedConfiguration: AdvancedConfiguration? = null

        fun drmConfiguration(drmConfiguration: DRMConfiguration): Builder {
            this.drmConfiguration = drmConfiguration
            return this
        }

        fun adsConfiguration(adsConfiguration: AdsConfiguration): Builder {
            this.adsConfiguration = adsConfiguration
            return this
        }

        fun downloadConfiguration(downloadConfiguration: DownloadConfiguration): Builder {
            this.downloadConfiguration = downloadConfiguration
            return this
        }

        fun advancedConfiguration(advancedConfiguration: AdvancedConfiguration): Builder {
            this.advancedConfiguration = advancedConfiguration
            return this
        }

        /**
         * Each call creates a new item from the fields' current values, so setter calls made
         * afterwards do not change items already built.
         */
        open fun build(): MediaPlaylistItem {
            return MediaPlaylistItem(
                baseConfiguration = baseConfiguration,
                drmConfiguration = drmConfiguration,
                adsConfiguration = adsConfiguration,
                downloadConfiguration = downloadConfiguration,
                advancedConfiguration = advancedConfiguration
            )
        }
    }
}
