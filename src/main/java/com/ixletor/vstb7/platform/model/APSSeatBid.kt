/*
 * Holds the list of bids read from the "bid" key.
 */
package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APSSeatBid (
        @Json(name = "bid") val bids:List<APSBid>
)
