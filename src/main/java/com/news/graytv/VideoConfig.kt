/*
 * Bundles the settings for one video playback into a single read-only value.
 */
package com.news.graytv

/**
 * Equal fields make configs equal, copy() changes single settings, and only the five String?
 * fields accept null.
 */
data class VideoConfig(
    val streamUrl: String,
    val adUrl: String?,
    val autoPlay: Boolean,
    val showAds: Boolean,
    val adType: String?,
    val fullscreen: Boolean,
    val videoType: String,
    val contentName: String,
    val onNowProgramTitle: String,
    val onNextProgramTitle: String,
    val onNowEndDate: String,
    val onNextStartDate: String,
    val callLetters: String,
    val subtitleUrl: String?,
    val subtitlesEnabled: Boolean,
    val showPiPButton: Boolean,
    val useQuickPlay: Boolean,
    val contentId: String?,
    val catalogType: String?
)
