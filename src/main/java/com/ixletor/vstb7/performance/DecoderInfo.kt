package com.ixletor.vstb7.performance

import com.ixletor.vstb7.platform.DisplayPixelSize

/**
 * A secure video decoder: its codec [name], how many instances it supports at once ([count]), and
 * the largest picture it decodes.
 */
data class DecoderInfo(
    val name: String,
    val count: Int,
    val displayDimensions: DisplayPixelSize,
)
