/*
 * Provides the logger shared by the Conviva reporter code, built through the platform factory with
 * a fixed tag, call-site prefixes and default verbosity.
 */
@file:JvmName("ConvivaSessionManagerKt")

package com.ixletor.vstb7.analytics.provider.conviva.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_REPORTER_TAG = "QP-ANALYTICS-CONVIVA-REPORTER"

/**
 * Built on first access; Kotlin's default lazy mode synchronizes creation so only one instance
 * exists.
 */
internal val defaultAnalyticsReporterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_REPORTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
