/*
 * Holds the throttler response, which must carry a non-null "qoe" object with the tracking
 * settings.
 */
package com.ixletor.vstb7.analytics.model.analyticsThrottler

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class AnalyticsThrottlerServiceResponse(
    @Json(name = "qoe") val qualityOfExperienceTrackingData: QualityOfExperienceTrackingData
)
