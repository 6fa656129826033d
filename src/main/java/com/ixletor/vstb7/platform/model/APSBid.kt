package com.ixletor.vstb7.platform.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Holds a bid entry.
 *
 * @property bidExtension Bid extension, keyed via "ext"
 * @property impID Impression ID, keyed via "impid"
 */
@JsonClass(generateAdapter = true)
data class APSBid(
    @Json(name = "ext")
    val bidExtension: APSBidExtension,
    @Json(name = "impid")
    val impID: String
)
