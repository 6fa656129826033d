/*
 * Pairs a display width and height, both -1 unless given.
 */
package com.ixletor.vstb7.platform

data class DisplayPixelSize(
    val width: Int = -1,
    val height: Int = -1,
)
