/*
 * Provides the shared logger for the Datazoom reporter, tagged QP-ANALYTICS-DATAZOOM-REPORTER and
 * with call-site prefixes.
 */
@file:JvmName("DatazoomAnalyticsReporterKt")

package com.ixletor.vstb7.analytics.provider.datazoom.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-DATAZOOM-REPORTER"
/**
 * Built on first access through lazy, after which the same Logger is reused.
 */
internal val defaultAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
