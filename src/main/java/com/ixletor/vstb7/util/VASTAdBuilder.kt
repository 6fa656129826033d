/*
 * Gathers VAST ad data through chained calls, each of which returns the builder via apply, then
 * assembles a VASTAd in build(). Scalar setters overwrite, so the last call wins, and add methods
 * append, keeping order and duplicates.
 */
package com.ixletor.vstb7.util

class VASTAdBuilder {
    private var errorURI: String? = null
    private var vastAdTagURL: String? = null
    private var videoClickThroughURL: String? = null
    private var videoDuration: String? = null
    /**
     * Unlike the other scalars this is non-null, so build() has a title even if adTitle() is never
     * called.
     */
    private var adTitle: String = ""
    private val impressionTrackingURLs: MutableList<String> = mutableListOf()
    private val mediaFiles: MutableList<VASTMediaFile> = mutableListOf()
    private val videoClickTrackingURLs: MutableList<String> = mutableListOf()
    private val companions: MutableList<VASTCompanion> = mutableListOf()

    fun adTitle(adTitle: String) = apply { this.adTitle = adTitle }
    fun addCompanion(companion: VASTCompanion) = apply { companions.add(companion) }
    fun addImpressionTrackingURL(impressionTrackingURL: String) =
        apply { impressionTrackingURLs.add(impressionTrackingURL) }

    fun addMediaFile(mediaFile: VASTMediaFile) = apply { mediaFiles.add(mediaFile) }
    fun addVideoClickTrackingURL(videoClickTrackingURL: String) =
        apply { videoClickTrackingURLs.add(videoClickTrackingURL) }

    /**
     * The mutable lists are passed on as they are, with no copy made here, so adds after build()
     * also show in the returned VASTAd.
     */
    fun build() = VASTAd(
        adTitle,
        errorURI,
        impressionTrackingURLs,
        videoDuration,
        mediaFiles,
        videoClickThroughURL,
        videoClickTrackingURLs,
        companions,
        vastAdTagURL
    )

    fun errorURI(errorURI: String) = apply { this.errorURI = errorURI }
    fun vastAdTagURL(vastAdTagURL: String) = apply { this.vastAdTagURL = vastAdTagURL }
    fun videoClickThroughURL(videoClickThroughURL: String) =
        apply { this.videoClickThroughURL = videoClickThroughURL }

    fun videoDuration(videoDuration: String) = apply { this.videoDuration = videoDuration }
}
