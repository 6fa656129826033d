package com.ixletor.vstb7.player.ad

/**
 * A model class for Industry Icon definition.
 */
data class IndustryIcon(
    val program: String? = null,
    val width: String? = null,
    val height: String? = null,
    val xPosition: String? = null,
    val yPosition: String? = null,
    val offset: String? = null,
    val duration: String? = null,
    val apiFramework: String? = null,
    val altText: String? = null,
    val imageURL: String? = null,
    val clickThroughURL: String,
    val fallbackImages: List<IconClickFallbackImage> = listOf()
)
