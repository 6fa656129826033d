/*
 * Authorization payload holding a content id, a deep link URL and an optional deep link token,
 * with JSON keys differing in case.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PartnerAuthorizationData(
    @Json(name = "contentId") val contentID: String,
    @Json(name = "deeplinkUrl") val deeplinkURL: String,
    @Json(name = "deeplinkToken") val deeplinkToken: String?,
)
