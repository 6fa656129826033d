/*
 * Lets a session start fetching analytics throttling settings, once or periodically, from a given
 * throttler configuration.
 */
package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration

internal interface AnalyticsSessionThrottler {
    fun initializeAnalyticsThrottling(analyticsThrottlerConfiguration: AnalyticsThrottlerConfiguration)
}
