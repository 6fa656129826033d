/*
 * Declares constants for a live stream type label and a 1000 ms default factor.
 */
@file:JvmName("ConvivaAnalyticsReporterKt")

package com.ixletor.vstb7.analytics.provider.conviva.internal

private const val LIVE_STREAM_TYPE = "LIVE"

internal const val DEFAULT_COUNTER_INCREMENT_AND_MULTIPLICATION_FACTOR_MS = 1000
