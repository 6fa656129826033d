package com.ixletor.vstb7.player.ad

/**
 * Image data used as icon click fallback.
 */
data class IconClickFallbackImage(
        val width: String,
        val height: String,
        val altText: String? = null,
        val imageURL: String? = null,
        val program: String? = null
)
