package com.ixletor.vstb7.platform.model

import com.squareup.moshi.JsonClass

/**
 * Custom extensions for APS bids
 *
 * @property targeting Targeting data, keyed via "targeting"
 */
@JsonClass(generateAdapter = true)
data class APSBidExtension(
    val targeting: APSTargetting
)
