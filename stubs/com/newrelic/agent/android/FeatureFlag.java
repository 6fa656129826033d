// Stand-in for the NewRelic Android agent (not served): the agent's feature switches.
package com.newrelic.agent.android;

public enum FeatureFlag {
    AnalyticsEvents, AppStartMetrics, BackgroundReporting, CrashReporting, DefaultInteractions, DistributedTracing,
    EventPersistence, FedRampEnabled, HandledExceptions, HttpResponseBodyCapture, InteractionTracing, LogReporting,
    NativeReporting, NetworkErrorRequests, NetworkRequests, OfflineStorage
}
