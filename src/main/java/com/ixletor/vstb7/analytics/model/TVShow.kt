/*
 * Describes one TV episode for analytics as a Content, carrying series and episode fields
 * alongside the shared content fields. At construction the values are flattened into the
 * string-keyed data map under snake_case keys, laid on top of any entries given in initialData.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Because copy() runs the constructor again, copy(brand = "x") builds a fresh data map that
 * includes the brand, unlike assigning brand after construction.
 */
data class TVShow(
    val seriesID: String,
    val seriesName: String,
    val seasonNumber: String,
    val episodeNumber: String,
    val episodeName: String,
    override val id: String,
    override val type: String,
    override val name: String,
    override val streamType: PlayerStreamType,
    override val providerID: String? = null,
    override val genre: String? = null,
    override val licenseWindowStartDate: String? = null,
    override val channel: String? = null,
    private val initialData: Map<String, Any> = emptyMap(),
    override var brand: String? = null,
    override var affiliate: String? = null,
    override var assetProviderName: String? = null,
    override var cdnName: String? = null,
    override var externalContentID: String? = null,
    override var enrichmentContentID: String? = null,
    override var programID: String? = null,
    override var programName: String? = null,
    override var isFreePreview: Boolean? = null,
    override var autoPreview: Boolean? = null,
    override var playbackMode: String? = null,
    override var isDownloadable: Boolean? = null,
    override var contentLanguage: String? = null,
    override var ccEnabled: Boolean = false,
    override var isCasting: Boolean = false
) : Content {

    /**
     * toMutableMap gives a new map, so writes here leave the caller's initialData unchanged.
     */
    override val data: MutableMap<String, Any> = initialData.toMutableMap()

    /**
     * The map is filled once, at construction, so later changes to the var properties do not reach
     * data. Entries of a map passed in are kept, and keys with these names are overwritten.
     */
    init {
        data["content_id"] = id
        data["content_type"] = type
        data["content_name"] = name
        // The PlayerStreamType value itself is stored, not a string form of it.
        data["stream_type"] = streamType

        // A null value adds nothing, so a same-named key from initialData keeps its value; for
        // example, genre = null leaves an initialData "genre" entry in place.
        providerID?.let { data["provider_id"] = it }
        genre?.let { data["genre"] = it }
        licenseWindowStartDate?.let { data["license_window_start_date"] = it }
        channel?.let { data["channel"] = it }
        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }
        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }

        data["series_id"] = seriesID
        data["series_name"] = seriesName
        data["season_number"] = seasonNumber
        data["episode_number"] = episodeNumber
        data["episode_name"] = episodeName

        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }
        // Only a null flag is skipped; false is written just like true.
        isFreePreview?.let { data["is_free_preview"] = it }
        autoPreview?.let { data["auto_preview"] = it }
        playbackMode?.let { data["playback_mode"] = it }
        isDownloadable?.let { data["is_downloadable"] = it }
        contentLanguage?.let { data["content_language"] = it }
        // These two are non-null, so their keys are always present, false by default.
        data["cc_enabled"] = ccEnabled
        data["is_casting"] = isCasting
    }

}
