/*
 * Mutable settings: the monitoring interval defaults to 10000 ms (ten seconds), plus two
 * thresholds.
 */
package com.ixletor.vstb7.player.model

data class LiveStreamMonitorConfiguration(
    var monitoringTimeIntervalMs: Int = 10000,
    var liveEdgePositionThreshold: Int = 20,
    var currentWindowBufferedPositionThreshold: Int = 40,
)
