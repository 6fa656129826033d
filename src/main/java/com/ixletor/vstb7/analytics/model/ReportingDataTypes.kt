package com.ixletor.vstb7.analytics.model

import androidx.media3.common.util.UnstableApi

/**
 * Version of Quickplay Player.
 */
const val PLAYER_VERSION = "Quickplay Player version 7.1.84"

/**
 * Name of Quickplay Player Framework.
 */
internal const val QP_FRAMEWORK_PLAYER_NAME: String = "Quickplay Player"

/**
 * Version of Quickplay Player.
 */
internal const val QP_FRAMEWORK_PLAYER_VERSION: String = "7.1.84"

/**
 * Name of Native Player.
 */
@UnstableApi
internal const val QP_FRAMEWORK_NATIVE_PLAYER_NAME: String = "AndroidXMedia3"

/**
 * Version of Native Player.
 */
@UnstableApi
internal const val QP_FRAMEWORK_NATIVE_PLAYER_VERSION: String = "1.8.0"

/**
 * Binary kilobyte: 1024, not 1000, so 2048 bytes is 2 kilobytes.
 */
internal const val ONE_KILO_BYTE: Int = 1024
internal const val ONE_THOUSAND_MILLISECONDS: Long = 1000
/**
 * Bits per byte, despite the name; 1024 bytes times 8 is 8192 bits.
 */
internal const val ONE_BYTE: Int = 8
