/*
 * Holds two progress reporting intervals in milliseconds, each defaulting to one minute.
 */
package com.ixletor.vstb7.analytics.provider.newrelic

data class NewRelicEventReportingConfigs(
    val progressReportingIntervalMs: Long = DEFAULT_PROGRESS_REPORTING_INTERVAL,
    val downloadProgressReportingIntervalMs: Long = DEFAULT_PROGRESS_REPORTING_INTERVAL
)
