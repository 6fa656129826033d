/*
 * Tracking settings: "enable" is a required Boolean, while "threshold" may be absent or null,
 * leaving no session thresholds.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class QualityOfExperienceTrackingData(
    @Json(name = "enable") val enableQualityOfExperienceTracking: Boolean,
    @Json(name = "threshold") val playbackSessionMonitoringThresholds: PlaybackSessionMonitoringThreshold?
)
