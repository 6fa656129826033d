/*
 * Holds one on/off setting for each of sixteen New Relic agent feature flags and turns them into a
 * map keyed by the agent's FeatureFlag enum. Only analytics events, app start metrics and offline
 * storage default to on; every other flag defaults to off unless a caller sets it when
 * constructing the class.
 */
package com.ixletor.vstb7.analytics.provider.newrelic

import com.newrelic.agent.android.FeatureFlag

/**
 * Data class representing the different New Relic feature flags.
 * Each property is the state of the matching [FeatureFlag] returned by [getFeatureFlagMap].
 */
data class NewRelicFeatureFlag(
    val analyticsEventReporting: Boolean = true,
    val appStartUpMetricsReporting: Boolean = true,
    val backgroundReporting: Boolean = false,
    val crashReporting: Boolean = false,
    val handledExceptionReporting: Boolean = false,
    val nativeReporting: Boolean = false,
    val distributedTracingReporting: Boolean = false,
    val eventPersistence: Boolean = false,
    val fedRampReporting: Boolean = false,
    val interactionTracing: Boolean = false,
    val defaultInteractionsReporting: Boolean = false,
    val logReporting: Boolean = false,
    val networkRequestsReporting: Boolean = false,
    val networkErrorRequestsReporting: Boolean = false,
    val httpResponseBodyCapture: Boolean = false,
    val offlineStorage: Boolean = true
) {

    /**
     * Builds a fresh map from the current property values on each call. For example,
     * NewRelicFeatureFlag(crashReporting = true) yields CrashReporting, AnalyticsEvents,
     * AppStartMetrics and OfflineStorage as true and the other twelve as false.
     */
    fun getFeatureFlagMap(): Map<FeatureFlag, Boolean> {
        // mapOf keeps this listing order and returns a read-only map; if a key were listed twice,
        // the later pair would overwrite the earlier one.
        return mapOf(
            FeatureFlag.AnalyticsEvents to analyticsEventReporting,
            FeatureFlag.AppStartMetrics to appStartUpMetricsReporting,
            FeatureFlag.BackgroundReporting to backgroundReporting,
            FeatureFlag.CrashReporting to crashReporting,
            FeatureFlag.HandledExceptions to handledExceptionReporting,
            FeatureFlag.NativeReporting to nativeReporting,
            FeatureFlag.DistributedTracing to distributedTracingReporting,
            FeatureFlag.EventPersistence to eventPersistence,
            FeatureFlag.FedRampEnabled to fedRampReporting,
            FeatureFlag.InteractionTracing to interactionTracing,
            FeatureFlag.DefaultInteractions to defaultInteractionsReporting,
            FeatureFlag.LogReporting to logReporting,
            FeatureFlag.NetworkRequests to networkRequestsReporting,
            FeatureFlag.NetworkErrorRequests to networkErrorRequestsReporting,
            FeatureFlag.HttpResponseBodyCapture to httpResponseBodyCapture,
            FeatureFlag.OfflineStorage to offlineStorage
        )
    }
}
