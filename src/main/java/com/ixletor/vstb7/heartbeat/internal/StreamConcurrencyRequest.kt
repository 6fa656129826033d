package com.ixletor.vstb7.heartbeat.internal

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Request data class
 *
 * @property deviceId : Device identification
 * @property contentId : Content id
 * @property catalogType : Catalog type
 * @property primaryContentId : Primary content id
 */
@JsonClass(generateAdapter = true)
data class StreamConcurrencyRequest(
    @Json(name = "deviceId") val deviceId: String,
    @Json(name = "itemId") val contentId: String? = null,
    @Json(name = "cty") val catalogType: String? = null,
    @Json(name = "prid") val primaryContentId: String? = null
)
