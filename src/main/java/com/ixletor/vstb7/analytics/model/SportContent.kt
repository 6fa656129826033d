/*
 * Builds the analytics attribute map for one sports content item by merging a caller-supplied base
 * map with the item's own fields under snake_case keys. The data property is initialised first
 * from initialData, and the init block then writes the fields into it, so the fields win over the
 * base map. Non-null constructor values always produce their key, while nullable ones add a key
 * only when set. The map is filled once, at construction, and is then exposed through the Content
 * interface.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Values are copied into data only once, in init, so later assignments to the var properties do
 * not update the map. Each instance, a copy() too, builds its own map from initialData.
 */
data class SportContent(
    override val id: String,
    override val type: String,
    override val streamType: PlayerStreamType,

    val sportName: String? = null,
    val leagueID: String? = null,
    val leagueExternalID: String? = null,
    val leagueName: String,
    val leagueShortName: String? = null,
    val gameID: String? = null,
    val gameExternalID: String? = null,
    val venueName: String? = null,
    val venueCity: String? = null,
    val venueCountry: String? = null,
    val team1ID: String? = null,
    val team1ExternalID: String? = null,
    val team1Name: String? = null,
    val team1ShortName: String? = null,
    val team2ID: String? = null,
    val team2ExternalID: String? = null,
    val team2Name: String? = null,
    val team2ShortName: String? = null,

    override val name: String? = null,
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
    // A mutable copy owned by this instance, so writes from init never reach the caller's map. It
    // must stay above init, because Kotlin runs property initialisers and init blocks in textual
    // order, and init writes into this map.
    override val data: MutableMap<String, Any> = initialData.toMutableMap()

    // Copies the non-null attributes into the analytics data map.
    init {
        // These keys are always written and overwrite same-named entries from a passed-in map.
        // streamType is stored as the object, not as text.
        data["content_id"] = id
        data["content_type"] = type
        data["stream_type"] = streamType

        // Nullable fields add a key only when set, so a null keeps any same-named entry from
        // initialData. For example, initialData mapping "genre" to "drama" with genre null leaves
        // "drama" in data.
        name?.let { data["content_name"] = it }
        providerID?.let { data["provider_id"] = it }
        genre?.let { data["genre"] = it }
        channel?.let { data["channel"] = it }
        licenseWindowStartDate?.let { data["license_window_start_date"] = it }

        sportName?.let { data["sport_name"] = it }
        leagueID?.let { data["league_id"] = it }
        leagueExternalID?.let { data["league_external_id"] = it }
        // leagueName is the only non-null sport field, so "league_name" is always written and
        // overrides initialData.
        data["league_name"] = leagueName
        leagueShortName?.let { data["league_short_name"] = it }
        gameID?.let { data["game_id"] = it }
        gameExternalID?.let { data["game_external_id"] = it }
        venueName?.let { data["venue_name"] = it }
        venueCity?.let { data["venue_city"] = it }
        venueCountry?.let { data["venue_country"] = it }
        // Each team attribute is checked on its own, so a team can appear with a name but no ID,
        // or the reverse.
        team1ID?.let { data["team1_id"] = it }
        team1ExternalID?.let { data["team1_external_id"] = it }
        team1Name?.let { data["team1_name"] = it }
        team1ShortName?.let { data["team1_short_name"] = it }
        team2ID?.let { data["team2_id"] = it }
        team2ExternalID?.let { data["team2_external_id"] = it }
        team2Name?.let { data["team2_name"] = it }
        team2ShortName?.let { data["team2_short_name"] = it }

        brand?.let { data["brand"] = it }
        affiliate?.let { data["affiliate"] = it }
        assetProviderName?.let { data["asset_provider_name"] = it }
        cdnName?.let { data["cdn_name"] = it }
        externalContentID?.let { data["external_content_id"] = it }
        enrichmentContentID?.let { data["enrichment_content_id"] = it }
        channelID?.let { data["channel_id"] = it }
        channelName?.let { data["channel_name"] = it }
        programID?.let { data["program_id"] = it }
        programName?.let { data["program_name"] = it }
        // Nullable flags follow the same rule as the strings: null leaves the key absent or keeps
        // the initialData value, while false is stored as false.
        isFreePreview?.let { data["is_free_preview"] = it }
        autoPreview?.let { data["auto_preview"] = it }
        playbackMode?.let { data["playback_mode"] = it }
        isDownloadable?.let { data["is_downloadable"] = it }
        contentLanguage?.let { data["content_language"] = it }
        // ccEnabled and isCasting default to false and cannot be null, so both keys are always
        // present and replace any value from initialData.
        data["cc_enabled"] = ccEnabled
        data["is_casting"] = isCasting
    }
}
