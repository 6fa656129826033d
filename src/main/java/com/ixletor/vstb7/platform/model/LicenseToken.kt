/*
 * Holds three required strings, type, name and value; @Keep keeps the class through code
 * shrinking.
 */
package com.ixletor.vstb7.platform.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class LicenseToken (
        @Json(name = "type") val type: String,
        @Json(name = "name") val name: String,
        @Json(name = "value") val value: String
)
