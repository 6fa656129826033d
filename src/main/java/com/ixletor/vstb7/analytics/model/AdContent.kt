/*
 * Turns playback content metadata into a flat reporting map, filled once in init from the
 * constructor values. The map can be supplied by the caller, and is otherwise a new empty one. The
 * id, type, stream type and the two boolean flags are always written. Each other field is written
 * only when non-null. Name, providerID, genre and licenseWindowStartDate are never written into
 * the map.
 */
package com.ixletor.vstb7.analytics.model

class AdContent(
        override val id: String,
        override val type: String,
        override val streamType: PlayerStreamType,
        override val data: MutableMap<String, Any> = mutableMapOf(),
        override val name: String? = null,
        override val providerID: String? = null,
        override val genre: String? = null,
        override val licenseWindowStartDate: String? = null,
        override val channel: String? = null,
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
     * The map is filled only here, so assigning a var property such as brand later leaves its map
     * entry unchanged. A caller-supplied map is written into directly, and any entries it already
     * holds under these keys are overwritten.
     */
    init {
        data["content_id"] = id
        data["content_type"] = type
        // The enum-like value itself is stored, not its name as text.
        data["stream_type"] = streamType

        // A null field adds no key at all, so a consumer sees "channel" absent rather than mapped
        // to null.
        channel?.let {
            data["channel"] = it
        }
        brand?.let {
            data["brand"] = it
        }
        affiliate?.let {
            data["affiliate"] = it
        }
        assetProviderName?.let {
            data["asset_provider_name"] = it
        }
        cdnName?.let {
            data["cdn_name"] = it
        }
        externalContentID?.let {
            data["external_content_id"] = it
        }
        enrichmentContentID?.let {
            data["enrichment_content_id"] = it
        }
        programID?.let {
            data["program_id"] = it
        }
        programName?.let {
            data["program_name"] = it
        }
        // Nullable booleans keep three states: a null value leaves the key out, while false is
        // stored as false.
        isFreePreview?.let {
            data["is_free_preview"] = it
        }
        autoPreview?.let {
            data["auto_preview"] = it
        }
        playbackMode?.let {
            data["playback_mode"] = it
        }
        isDownloadable?.let {
            data["is_downloadable"] = it
        }
        contentLanguage?.let {
            data["content_language"] = it
        }

        // These two are non-null and default to false, so both keys are present in every map.
        data["cc_enabled"] = ccEnabled
        data["is_casting"] = isCasting
    }

}
