/*
 * Settings for the Conviva reporter: a required customer key and context, with the provider
 * defaulting to CONVIVA and background capture off. gatewayURL and setLogLevel start null and are
 * left out of equals and copy.
 */
package com.ixletor.vstb7.analytics.provider.conviva

import android.content.Context

import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.provider.conviva.model.ConvivaLogLevel

data class ConvivaConfiguration(
    val customerKey: String,
    val allowBackgroundDataCapture: Boolean = false,

    override val appContext: Context,
    override val provider: AnalyticsReporter.Provider = AnalyticsReporter.Provider.CONVIVA
) : AnalyticsReporter.Configuration {
    var gatewayURL:String?=null
    var setLogLevel:ConvivaLogLevel?=null

}
