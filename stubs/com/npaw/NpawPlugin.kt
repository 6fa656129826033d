// Stand-in for the NPAW analytics plugin (not served): keeps the options it is started with, the app
// events it is given and the video adapters it builds, and logs each of them.
package com.npaw

import android.app.Application
import com.npaw.analytics.video.VideoAdapter
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.diagnostics.DiagnosticOptions

class NpawPlugin internal constructor(
    val accountCode: String,
    val application: Application,
    val analyticsOptions: AnalyticsOptions,
    val diagnosticOptions: DiagnosticOptions?
) {
    private val appAnalytics = AppAnalytics()
    val videoAdapters = mutableListOf<VideoAdapter>()
    var isDestroyed = false
        private set

    fun getAppAnalytics(): AppAnalytics = appAnalytics

    /** Each video adapter starts from a copy of the plugin's options; the plugin keeps those it built. */
    fun videoBuilder(): VideoAdapter.Builder = VideoAdapter.Builder(analyticsOptions.copy()) { videoAdapters.add(it) }

    fun destroy() {
        isDestroyed = true
        Log.log(Log.Level.DEBUG, "plugin for account $accountCode destroyed")
    }

    /** The application session: its start, stop and the events fired within it, in order. */
    class AppAnalytics {
        val events = mutableListOf<Pair<String, Map<String, String>?>>()

        fun fireSessionStart(packetTime: Long? = null, params: Map<String, String>? = null) = record("sessionStart", params)

        fun fireSessionStop(params: Map<String, String>? = null) = record("sessionStop", params)

        fun fireEvent(name: String, params: Map<String, String>? = null) = record(name, params)

        private fun record(name: String, params: Map<String, String>?) {
            events.add(name to params)
            Log.log(Log.Level.DEBUG, "app event $name $params")
        }
    }
}

object NpawPluginProvider {
    private var plugin: NpawPlugin? = null

    fun initialize(
        accountCode: String,
        application: Application,
        analyticsOptions: AnalyticsOptions,
        balancerOptions: Any?,
        diagnosticOptions: DiagnosticOptions?,
        logLevel: Log.Level
    ) {
        Log.level = logLevel
        plugin = NpawPlugin(accountCode, application, analyticsOptions, diagnosticOptions)
        Log.log(Log.Level.DEBUG, "plugin initialized for account $accountCode")
    }

    fun getInstance(): NpawPlugin? = plugin
}
