package com.ixletor.vstb7.speedtest.model

/**
 * Data class encapsulating the results of a speed test
 *
 * @property averageSpeedMbps mean value of the download speed (Mbps)
 * @property averageDnsResolutionTimeMs mean value of the DNS lookup time (ms)
 * @property totalTestDurationMs total test duration from start to end (ms)
 */
data class SpeedTestResult(
    val averageSpeedMbps: Double,
    val averageDnsResolutionTimeMs: Long,
    val totalTestDurationMs: Long
)
