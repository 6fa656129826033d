/*
 * Builds what each analytics test needs: configurations for NewRelic, NPAW and Datazoom, common
 * app data, and a listener that counts successes and keeps failures. Its init clears the
 * ApplicationSession singleton and Datazoom's state, so a fixture must be constructed before
 * session is called. session then creates the singleton and returns it. The remaining helpers read
 * back what each provider received, from the log, from NPAW's app analytics and from Datazoom's
 * event list.
 */
package com.ixletor.vstb7.analytics

import android.app.Application
import com.ixletor.vstb7.analytics.model.AnalyticsReporter
import com.ixletor.vstb7.analytics.model.CommonReportingData
import com.ixletor.vstb7.analytics.provider.datazoom.DatazoomConfiguration
import com.ixletor.vstb7.analytics.provider.newrelic.NewRelicConfiguration
import com.ixletor.vstb7.analytics.provider.npaw.NPAWConfiguration
import com.ixletor.vstb7.analytics.session.AnalyticsConnectionStateListener
import com.ixletor.vstb7.analytics.session.app.ApplicationSession
import com.ixletor.vstb7.error.Error
import com.npaw.NpawPluginProvider
import io.datazoom.sdk.Datazoom
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * A fresh [ApplicationSession] per test (the SDK keeps one per process), the configurations of the stand-in services,
 * and what those services were handed.
 */
class AnalyticsFixture {
    val app: Application = RuntimeEnvironment.getApplication()
    val newRelic = NewRelicConfiguration(token = "nr-token", primaryEventType = "GrayMobile", appContext = app)
    val npaw = NPAWConfiguration(accountCode = "npaw-account", appContext = app)
    val datazoom = DatazoomConfiguration(id = "dz-config", url = "https://datazoom.example", appContext = app)
    /**
     * The app name given here is the one the session tests expect each provider to receive.
     */
    val common = CommonReportingData(com.ixletor.vstb7.analytics.model.Application("Gray Media", "1.0.0", "1"))

    /**
     * A list of Unit serves only to count onSuccess calls.
     */
    val successes = mutableListOf<Unit>()
    val failures = mutableListOf<Error>()
    val listener = object : AnalyticsConnectionStateListener {
        override fun onSuccess() {
            successes += Unit
        }

        override fun onFailure(error: Error) {
            failures += error
        }
    }

    init {
        // Sets the private static instance field to null by reflection, so each fixture starts
        // without a session left over from an earlier test.
        ApplicationSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Datazoom.clearMetadata()
        Datazoom.clear()
    }

    fun session(configs: List<AnalyticsReporter.Configuration>, customEventsEndpoint: String? = null): ApplicationSession {
        // The listener hears the outcome of activating the given reporters; instance then returns
        // the session just created.
        ApplicationSession.createInstance(configs, listener, common, customEventsConfigEndpoint = customEventsEndpoint)
        return ApplicationSession.instance
    }

    /** The custom events the NewRelic agent stand-in recorded, as it logged them. */
    fun newRelicEvents(): List<String> = ShadowLog.getLogsForTag("NewRelic").map { it.msg }.filter { it.startsWith("custom event") }

    /**
     * The name must be followed by a comma or the closing brace, so LOGIN matches "name=LOGIN,"
     * but not "name=LOGIN_X,". lastOrNull returns the latest match.
     */
    fun newRelicEvent(name: String): String? = newRelicEvents().lastOrNull { it.contains("name=$name,") || it.endsWith("name=$name}") }

    /**
     * Throws if NPAW has no plugin instance, because of the !!.
     */
    fun npawAppEvents() = NpawPluginProvider.getInstance()!!.getAppAnalytics().events

    /**
     * Keeps only the event names, in the order Datazoom recorded them.
     */
    fun datazoomEvents() = Datazoom.events.map { it.first }
}
