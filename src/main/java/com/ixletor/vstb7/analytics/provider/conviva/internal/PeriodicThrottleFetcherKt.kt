/*
 * Holds the process-wide flag PeriodicThrottleFetcher uses to skip its first run.
 */
@file:JvmName("PeriodicThrottleFetcherKt")

package com.ixletor.vstb7.analytics.provider.conviva.internal

internal var shouldDoWork: Boolean = false
