package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.UUID

/**
 * Moshi codegen builds APSBidRequestJsonAdapter for this class. Because id and customExtensions
 * have defaults, the adapter tracks whether each one was present.
 */
@JsonClass(generateAdapter = true)
data class APSBidRequest (
    // Unique ID of the bid request; a random UUID by default.
    val id: String? = UUID.randomUUID().toString(),
    // App object describing the app.
    @Json(name = "app") val application: APSApplication,
    // Device object with information about the device the ad will be displayed on.
    val device: APSDeviceInfo,
    // Array of Imp objects.
    @Json(name = "imp") val videoImpressions: List<APSVideoImpression>,
    // Regulations applied to the opportunity.
    @Json(name = "regs") val regulation: APSRegulation,
    override val customExtensions: Map<String, Any>? = null
): APSExtensible
