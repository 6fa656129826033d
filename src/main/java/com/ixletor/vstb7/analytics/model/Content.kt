/*
 * Declares the content attributes that analytics reports carry, as ReportingData whose data map
 * holds them under string keys. Most attributes are mutable vars, so a holder can be updated after
 * it is built, while channel, genre, id, name and a few others are read-only. Only id, type,
 * streamType, ccEnabled and isCasting are non-null; all other attributes may be absent. The
 * companion holds the map keys and lists more keys than there are properties here, such as series,
 * league, venue and team keys.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Content attributes reported with analytics events. The report keys are listed in [ContentDataKey].
 */
interface Content: ReportingData {
    var affiliate: String? /* Content affiliate */
    var assetProviderName: String?
    var autoPreview: Boolean?
    var brand: String? /* TV Brand Name */
    var ccEnabled: Boolean /* Used for Closed caption stats */
    var cdnName: String? /* TV Channel cdn_name */
    val channel: String? /* TV Channel name */
    var contentLanguage: String? /* The content language */
    val genre: String? /* Content genre*/
    var enrichmentContentID: String? /* Content info that is retrieved from metadata enrichment */
    var externalContentID: String?
    val id: String
    /**
     * Also non-null, while isDownloadable and isFreePreview may be null.
     */
    var isCasting: Boolean
    var isDownloadable: Boolean?
    var isFreePreview: Boolean? /* Content is a free preview */
    val licenseWindowStartDate: String? /* The start of the license availability date */
    val name: String?
    var playbackMode: String?
    var programID: String? /* TV Channel program ID */
    var programName: String? /* TV Channel program_name */
    val providerID: String?
    val streamType: PlayerStreamType
    /**
     * A plain String, so any value fits; nothing here ties it to ContentType.
     */
    val type: String

    /**
     * Named companion, so keys can be read as Content.CHANNEL or Content.ContentDataKey.CHANNEL.
     * Every value below is distinct, so no two keys share a map entry.
     */
    companion object ContentDataKey {
        const val AFFILIATE                     = "affiliate"
        const val ASSET_PROVIDER_NAME           = "asset_provider_name"
        const val AUTO_PREVIEW                  = "auto_preview"
        const val BRAND                         = "brand"
        const val CC_ENABLED                    = "cc_enabled"
        const val CDN_NAME                      = "cdn_name"
        /**
         * CHANNEL, CHANNEL_ID and CHANNEL_NAME are three separate keys, and there is no channel ID
         * property.
         */
        const val CHANNEL                       = "channel"
        const val CHANNEL_ID                    = "channel_id"
        const val CHANNEL_NAME                  = "channel_name"
        /**
         * Distinct from GENRE below; both keys can be present in one map.
         */
        const val CONTENT_GENRE                 = "content_genre"
        const val CONTENT_ID                    = "content_id"
        const val CONTENT_LANGUAGE              = "content_language"
        const val CONTENT_NAME                  = "content_name"
        const val CONTENT_TYPE                  = "content_type"
        /**
         * Like the episode, season and series keys, this has no matching property.
         */
        const val DOWNLOAD_PERCENTAGE           = "download_percentage"
        const val ENRICHMENT_CONTENT_ID    = "enrichment_content_id"
        const val EPISODE_NAME                  = "episode_name"
        const val EPISODE_NUMBER                = "episode_number"
        const val EXTERNAL_CONTENT_ID           = "external_content_id"
        const val GENRE                         = "genre"
        const val IS_CASTING                    = "is_casting"
        const val IS_DOWNLOADABLE               = "is_downloadable"
        const val IS_FREE_PREVIEW               = "is_free_preview"
        /**
         * League, venue, game and sport keys describe sporting events and have no properties here.
         */
        const val LEAGUE_EXTERNAL_ID = "league_external_id" /* League external ID*/
        const val LEAGUE_ID = "league_id" /* League ID*/
        const val LEAGUE_NAME = "league_name" /* League name*/
        const val LEAGUE_SHORT_NAME = "league_short_name" /* League short name*/
        const val LICENSE_WINDOW_START_DATE             = "license_window_start_date"
        const val PLAYBACK_MODE                 = "playback_mode"
        const val PROGRAM_ID                    = "program_id"
        const val PROGRAM_NAME                  = "program_name"
        const val PROVIDER_ID                   = "provider_id"
        const val SEASON_NUMBER                 = "season_number"
        const val SERIES_ID                     = "series_id"
        const val SERIES_NAME                   = "series_name"
        const val STREAM_TYPE                   = "stream_type"
        const val VENUE_COUNTRY = "venue_country"
        const val VENUE_NAME = "venue_name"
        const val VENUE_CITY = "venue_city"
        const val GAME_ID = "game_id"
        const val GAME_EXTERNAL_ID = "game_external_id"
        /**
         * Each of the two teams gets the same four keys, told apart by the 1 or 2 in the name.
         */
        const val TEAM1_NAME = "team1_name"
        const val TEAM1_ID = "team1_id"
        const val TEAM1_EXTERNAL_ID = "team1_external_id"
        const val TEAM1_SHORT_NAME = "team1_short_name"
        const val TEAM2_NAME = "team2_name"
        const val TEAM2_ID = "team2_id"
        const val TEAM2_EXTERNAL_ID = "team2_external_id"
        const val TEAM2_SHORT_NAME = "team2_short_name"
        const val SPORT_NAME = "sport_name"
    }
}
