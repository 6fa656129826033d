/*
 * Holds one required licenseUrl string, mapped to JSON by a generated adapter.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LicenseRefreshResponse(
        @Json(name = "licenseUrl") val licenseUrl: String
)
