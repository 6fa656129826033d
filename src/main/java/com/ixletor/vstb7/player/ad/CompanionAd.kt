package com.ixletor.vstb7.player.ad

/**
 * Companion ad. This data class only stores values.
 */
data class CompanionAd(
        val width: Int? = 0,
        val height: Int? = 0,
        val resourceURI: String? = null,
        val altText: String? = null,
        val clickThroughURL: String? = null,
        val clickTrackingURL: String? = null,
        val apiFramework: String? = null
)
