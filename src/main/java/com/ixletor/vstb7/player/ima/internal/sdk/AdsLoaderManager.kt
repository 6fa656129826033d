package com.ixletor.vstb7.player.ima.internal.sdk

/**
 * Max userSetVolume for ad
 */
private const val MAX_AUDIO_VOLUME = 100

/**
 * Timeout when loading the stream.
 */
private const val STREAM_LOAD_TIMEOUT_MS: Long = 10 * 1000
