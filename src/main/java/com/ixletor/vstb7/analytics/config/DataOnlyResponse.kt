/*
 * Wraps the blacklist filter under the required JSON key data.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class DataOnlyResponse(@Json(name="data") val data: CustomEventBlacklistFilter)
