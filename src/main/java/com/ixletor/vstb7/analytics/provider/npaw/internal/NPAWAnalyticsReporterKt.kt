/*
 * Supplies the NPAW reporter's logger, built lazily with its own tag, and defines a report trigger
 * timeout.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * 5 × 60 × 1000 = 300000 ms, which is five minutes.
 */
private const val REPORT_TRIGGER_TIMEOUT_MS = 5 * 60 * 1000L
private const val ANALYTICS_REPORTER_TAG    = "QP-ANALYTICS-NPAW-REPORTER"

internal val defaultNPAWAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
