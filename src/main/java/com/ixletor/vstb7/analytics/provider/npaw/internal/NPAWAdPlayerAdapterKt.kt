/*
 * Supplies the ad player adapter's logger, built lazily on first use with its own tag and with
 * call-site prefixes on each line.
 */
package com.ixletor.vstb7.analytics.provider.npaw.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

private const val ANALYTICS_AD_PLAYER_ADAPTER_TAG = "QP-ANALYTICS-NPAW-AD-PLAYER-ADAPTER"

internal val defaultNPAWAnalyticsAdPlayerAdapterLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(ANALYTICS_AD_PLAYER_ADAPTER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
