/*
 * Describes one piece of content for analytics and flattens it into the string-keyed data map at
 * construction. The map starts as a copy of initialData. The required fields and the two Boolean
 * flags are always written into it, and each nullable field is written only when it is non-null.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Each instance, a copy() too, builds its own data map from initialData and its fields.
 */
data class MiscellaneousContent(
    override val id: String,
    override val type: String,
    override val name: String,
    override val providerID: String,
    override val streamType: PlayerStreamType,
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
    var channelID: String? = null,
    var channelName: String? = null,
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
     * toMutableMap gives this instance its own map, so the writes in init never touch the caller's
     * initialData. The declaration must stay above init, because initializers run in source order.
     */
    override val data: MutableMap<String, Any> = initialData.toMutableMap()

    /**
     * Fills data once at construction. Later changes to the var properties are not reflected in
     * the map. Entries of a caller-supplied map are kept, and any matching keys are overwritten.
     */
    init {
        data["content_id"] = id
        data["content_type"] = type
        data["content_name"] = name
        data["provider_id"] = providerID
        // streamType is stored as the PlayerStreamType value itself, not as a string.
        data["stream_type"] = streamType

        // A null field adds no key, so an entry from initialData under that key survives. For
        // example, initialData {"genre": "drama"} with genre null keeps "drama".
        genre?.let { data["genre"] = it }
        channel?.let { data["channel"] = it }
        licenseWindowStartDate?.let { data["license_window_start_date"] = it }
        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }
        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }
        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        // channelID and channelName are not Content overrides, but they still reach the map.
        channelID?.let { data["channel_id"] = it }
        channelName?.let { data["channel_name"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }
        isFreePreview?.let { data["is_free_preview"] = it }
        autoPreview?.let { data["auto_preview"] = it }
        playbackMode?.let { data["playback_mode"] = it }
        isDownloadable?.let { data["is_downloadable"] = it }
        contentLanguage?.let { data["content_language"] = it }
        // These two flags are non-null and default to false, so both keys are always present.
        data["cc_enabled"] = ccEnabled
        data["is_casting"] = isCasting
    }

}
