/*
 * Holds the Datazoom id and url together with the app context; the provider defaults to DATAZOOM
 * for AnalyticsReporter.
 */
package com.ixletor.vstb7.analytics.provider.datazoom

import android.content.Context
import com.ixletor.vstb7.analytics.model.AnalyticsReporter

data class DatazoomConfiguration(
    val id: String,
    val url: String,
    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.DATAZOOM
) : AnalyticsReporter.Configuration
