/*
 * Builds the reporting map for one ad playback. Ad type is always written, as the lowercased name
 * of the time position. Each optional field is stored only when non-null. Duration and skip offset
 * can be given in milliseconds, in seconds, or both, and each form has its own key with no
 * conversion between them.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.player.ad.AdContentTimePosition
import java.util.Locale

data class AdPlayback constructor(
    val adID: String? = null,
    val adContentTimePosition: AdContentTimePosition,
    val adDurationMs: Long? = null,
    val adSkipOffsetMs: Long? = null,
    val adDurationSec: Long? = null,
    val adSkipOffset: Long? = null,
    val adTitle: String? = null,
    val adClickUrl: String? = null
) : ReportingData{

    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        adID?.let {
            data[AD_ID] = it
        }
        // The lowercasing uses the device's default locale, so a name "MID" is stored as "mid".
        data[AD_TYPE] = adContentTimePosition.name.lowercase(Locale.getDefault())
        adDurationMs?.let {
            data[AD_DURATION_MS] = it
        }
        adSkipOffsetMs?.let {
            data[AD_SKIP_OFFSET_MS] = it
        }
        // The seconds value goes in as passed; it is not derived from adDurationMs. If both are
        // given, both keys appear.
        adDurationSec?.let {
            data[AD_DURATION] = it
        }
        adSkipOffset?.let {
            data[AD_SKIP_OFFSET] = it
        }
        adTitle?.let {
            data[AD_TITLE] = it
        }
        adClickUrl?.let {
            data[AD_CLICK_URL] = it
        }
    }

    /**
     * These are the key names that consumers read from the data map.
     */
    companion object {
        const val AD_ID: String = "ad_id"
        const val AD_TYPE: String = "ad_type"
        const val AD_DURATION_MS: String = "ad_duration_ms"
        const val AD_SKIP_OFFSET_MS: String = "ad_skip_offset_ms"
        const val AD_DURATION: String = "ad_duration"
        const val AD_SKIP_OFFSET: String = "ad_skip_offset"
        const val AD_TITLE: String = "ad_title"
        const val AD_CLICK_URL: String = "ad_click_url"
    }
}
