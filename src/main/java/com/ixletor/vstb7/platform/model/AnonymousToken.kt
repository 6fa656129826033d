package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * "token" is required. "expires_in" may be absent or null, which leaves expiresIn null.
 */
@JsonClass(generateAdapter = true)
data class AnonymousToken(
    /**
     * JWT string
     */
    @Json(name = "token") val token: String,

    /**
     * Time in seconds this token is alive until it expires and a new request
     * has to be made.
     */
    @Json(name = "expires_in") val expiresIn: Int? = null
)
