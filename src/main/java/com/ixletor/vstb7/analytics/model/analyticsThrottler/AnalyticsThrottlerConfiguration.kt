package com.ixletor.vstb7.analytics.model.analyticsThrottler

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.PlatformClient

/**
 * Configuration for use with the Analytics Throttler Service
 */
data class AnalyticsThrottlerConfiguration(
    val platformAuthorizer: PlatformAuthorizer,
    val platformClient: PlatformClient,
    val analyticsThrottlerServiceUrl: String,
    val analyticsThrottlerSyncInterval: Long? = null,
    val customParameters: Map<String, Any>? = null,
    val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.CONVIVA
)
