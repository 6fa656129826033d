package com.ixletor.vstb7.player.ad

import androidx.annotation.Keep

/**
 * Configuration for rendering ads with IMA.
 * @param playAdsAfterTimeSeconds Time in seconds after which ads are played, or null.
 * @param focusSkipButtonWhenAvailable Whether to focus the skip button when it becomes available, or null.
 * @param loadVideoTimeoutMs Number of milliseconds to wait for video load, or null.
 */
@Keep
data class IMAAdRenderingConfiguration(
        val playAdsAfterTimeSeconds: Double? = null,
        val focusSkipButtonWhenAvailable: Boolean? = null,
        val loadVideoTimeoutMs: Int? = null
)
