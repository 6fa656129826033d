package com.ixletor.vstb7.player.internal.preview

/**
 * 0xA is decimal 10, and 0x1 is decimal 1.
 */
private const val OFFSET = 0xAL

private const val ONE = 0x1L

private const val BIT_DEPTH = 4
