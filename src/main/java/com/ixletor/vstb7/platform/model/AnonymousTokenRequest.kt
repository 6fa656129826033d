package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Class representing anonymous request
 */
@JsonClass(generateAdapter = true)
data class AnonymousTokenRequest(
    /**
     * Client supplied stable device unique ID
     */
    @Json(name = "deviceId") val deviceId: String
)
