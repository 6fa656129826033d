package com.ixletor.vstb7.player.ad

/**
 * Data structure containing information about ad progress.
 * @property adBreakDurationMs Total duration, in milliseconds, of the ad break.
 * @property numberOfAds The no. of ads in the ad break.
 * @property currentAdPosition 0-based index of the current ad.
 * @property currentAdDurationMs Total duration, in milliseconds, of the current ad.
 * @property currentAdProgressMs Progress time, in milliseconds, of the current ad.
 */
data class AdProgressInfo(val adBreakDurationMs: Long,
                          val numberOfAds: Int,
                          val currentAdPosition: Int,
                          val currentAdDurationMs: Long,
                          val currentAdProgressMs: Long)
