package com.ixletor.vstb7.player

/**
 * Minimum audio volume.
 */
const val MIN_AUDIO_VOLUME = 0.0f

/**
 * Maximum audio volume.
 */
const val MAX_AUDIO_VOLUME = 1.0f
