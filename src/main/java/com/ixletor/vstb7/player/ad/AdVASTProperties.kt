/*
 * Groups optional VAST ad metadata; every field has a default, so any subset can be supplied by
 * name.
 */
package com.ixletor.vstb7.player.ad

/**
 * The list fields default to empty yet accept null, so readers must handle both.
 */
data class AdVASTProperties(
    val adSystem: String? = null,
    val adTitle: String? = null,
    val adServingId: String? = null,
    val adId: String? = null,
    val creativeId: String? = null,
    val category: String? = null,
    val description: String? = null,
    val advertiser: String? = null,
    val pricing: String? = null,
    val survey: String? = null,
    val expires: String? = null,
    val industryIcons: List<IndustryIcon>? = emptyList(),
    val companionAds: List<CompanionAd>? = emptyList(),
    val extensions: Extensions? = null,
    val clickThroughURL: String? = null
)
