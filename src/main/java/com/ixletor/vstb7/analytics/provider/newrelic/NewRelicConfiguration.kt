/*
 * Settings for a New Relic reporter: token, primary event type, feature flag and event reporting
 * configs.
 */
package com.ixletor.vstb7.analytics.provider.newrelic

import android.content.Context
import com.ixletor.vstb7.analytics.model.AnalyticsReporter

/**
 * The nested settings default to their no-argument instances, and provider defaults to NEWRELIC.
 */
data class NewRelicConfiguration(
    val token: String,
    val primaryEventType: String,
    val newRelicFeatureFlag: NewRelicFeatureFlag = NewRelicFeatureFlag(),
    val newRelicEventReportingConfigs: NewRelicEventReportingConfigs = NewRelicEventReportingConfigs(),
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NEWRELIC

) : AnalyticsReporter.Configuration
