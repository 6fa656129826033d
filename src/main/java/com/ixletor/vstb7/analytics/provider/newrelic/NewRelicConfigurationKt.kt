/*
 * Default for both reporting intervals: 60000 milliseconds, or one minute.
 */
@file:JvmName("NewRelicConfigurationKt")

package com.ixletor.vstb7.analytics.provider.newrelic

internal const val DEFAULT_PROGRESS_REPORTING_INTERVAL = 60000L
