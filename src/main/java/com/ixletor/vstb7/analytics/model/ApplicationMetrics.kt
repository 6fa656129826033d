/*
 * Carries an optional startup time as reporting data, putting it in the map under
 * APP_STARTUP_TIME.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Application metrics, reported under their data keys, e.g.
 * "app_startup_time": 120
 */
data class ApplicationMetrics(val startUpTimeMs: Long? = null): ReportingData {

    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        // A null time leaves data empty, so nothing is reported.
        startUpTimeMs?.let {
            data[APP_STARTUP_TIME] = it
        }
    }

    companion object ApplicationMetricsDataKey {
        const val APP_STARTUP_TIME = "app_startup_time"
        const val TIME_TO_APP_START = "time_to_app_start"
    }
}
