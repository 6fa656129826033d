/*
 * Holds optional per-content-type thresholds for "vod" and "live" content, in seconds as the
 * property names state.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PlaybackSessionMonitoringThreshold(
        @Json(name = "vod") val vodThresholdSec: Long?,
        @Json(name = "live") val liveThresholdSec: Long?
)
