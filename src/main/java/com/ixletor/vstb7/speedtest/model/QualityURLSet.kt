package com.ixletor.vstb7.speedtest.model

import java.net.URL

/**
 * Data class encapsulating three urls representing different qualities
 *
 */
data class QualityURLSet(
    val low: URL,
    val medium: URL,
    val high: URL
) {
    /**
     * Order is always low, medium, high, so callers may index by quality.
     */
    fun asList(): List<URL> = listOf(low, medium, high)
}
