/*
 * Describes an asset by its media id, media type, consumption type and catalog type. All other
 * fields have defaults: Widevine DRM, streaming delivery, medium quality, SSAI on, and null
 * elsewhere.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.JsonClass

/**
 * Moshi generates the JSON adapter for this class.
 */
@JsonClass(generateAdapter = true)
@Keep
data class PlatformAsset(
        val mediaID: String,
        val mediaType: MediaType,
        val consumptionType: ConsumptionType,
        val catalogType: String,
        val drmType: DrmType = DrmType.WIDEVINE,
        val delivery: Delivery = Delivery.STREAMING,
        val quality: Quality? = Quality.MEDIUM,
        val playbackMode: PlaybackMode? = null,
        val primaryContentId: String? = null,
        val eventId: String? = null,
        val startTime: String? = null,
        val endTime: String? = null,
        val disableSsai: Boolean = false,
        val urlParameters: Map<String, String>? = null,
        val custom: Map<String, Any>? = null
)
