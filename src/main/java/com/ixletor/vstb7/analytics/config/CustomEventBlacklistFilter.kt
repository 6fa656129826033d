/*
 * Holds the event names to blacklist, read from black_listed_custom_events; a missing key yields
 * an empty list.
 */
package com.ixletor.vstb7.analytics.config

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class CustomEventBlacklistFilter(
    @Json(name="black_listed_custom_events") val blackListedCustomEvents: List<String> = emptyList()
)
