/*
 * Pairs a provider with a version; both are required strings mapped from JSON keys of the same
 * names.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class LicenseProvider(
        @Json(name = "provider")
        val provider: String,

        @Json(name = "version")
        val version: String
)
