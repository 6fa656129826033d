package com.ixletor.vstb7.analytics.provider.npaw

import android.content.Context

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.provider.npaw.model.NPAWLogLevel

/**
 * Helper class to bundle user provided NPAW parameters
 * while being able to handle getting the context from Android
 *
 * @property accountCode user provided NPAW account code
 * @property appContext context to be provided by the Android system
 * @property enableDiagnosticOptions user provided NPAW options to enable/disable diagnostic data
 * @property logLevel user provided NPAW logging level
 */
data class NPAWConfiguration(
    val accountCode: String,
    override val appContext: Context,
    val enableDiagnosticOptions: Boolean? = null,
    val logLevel: NPAWLogLevel? = null,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.NPAW
) : AnalyticsReporter.Configuration
