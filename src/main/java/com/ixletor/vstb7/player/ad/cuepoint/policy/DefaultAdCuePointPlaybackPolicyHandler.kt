package com.ixletor.vstb7.player.ad.cuepoint.policy

/**
 * These constants are file-private; the adjustment is one second in milliseconds.
 */
private const val MIN_SKIP_OFFSET = 0.0

// ms
private const val PLAYHEAD_POSITION_ADJUSTMENT_MS: Long = 1000
