/*
 * Records one transfer: its URL, byte count, elapsed milliseconds and speed.
 */
package com.ixletor.vstb7.speedtest.internal.model

import java.net.URL

internal data class TransferStats (
    val url: URL,
    val bytes: Long,
    val durationMs: Long,
    val speedMbps: Double
)
