package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Response from the Adobe Primetime request
 */
@JsonClass(generateAdapter = true)
data class AdobePrimetimeAuthResponse(
    /**
     *  The EMU mso token passed to Reference Player to be verified by Adobe
     */
    @Json(name = "token")
    val token: String,

    /**
     *  Time in seconds this token is alive until it expires and a new request
     *  has to be made. (Epoch)
     */
    @Json(name = "expires_in")
    val tokenExpiryInSeconds: String? = null
)
