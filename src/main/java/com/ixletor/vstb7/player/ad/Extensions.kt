package com.ixletor.vstb7.player.ad

/**
 * Additional custom properties.
 */
data class Extensions(
        val clickFallbackImages: List<IconClickFallbackImage> = emptyList()
)
