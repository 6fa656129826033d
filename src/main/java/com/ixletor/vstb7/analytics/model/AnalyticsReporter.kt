package com.ixletor.vstb7.analytics.model

import android.content.Context
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error

/**
 * Interface for analytics providers to implement.
 *
 * This interface defines the contract that all analytics providers (e.g., Conviva, DataZoom)
 * implement to report analytics.
 *
 */
interface AnalyticsReporter {

    /**
     * Enum representing the different supported analytics providers.
     */
    enum class Provider {
        /**
         * Each Configuration and each reporter names one of these values through its provider
         * property. A reporter's provider is a var, so it can differ from the provider of the
         * configuration it is given; nothing here checks that they agree. Adding a value here
         * breaks every exhaustive when expression over Provider until it handles the new case.
         */
        DATAZOOM,
        CONVIVA,
        NPAW,
        NEWRELIC,
    }

    /**
     * Base configuration interface for all analytics providers.
     *
     * Provider-specific configuration classes should implement this interface.
     */
    interface Configuration {
        /** The application context from which analytics providers can access the Android application services */
        val appContext: Context

        /** The provider type for this configuration */
        val provider: Provider
    }

    /**
     * The provider type for this reporter instance.
     * Each reporter knows which provider it represents.
     */
    var provider: Provider

    /**
     * Initialize the analytics provider with the given configuration.
     *
     * The default implementation does nothing and reports no error.
     *
     * @param config Provider-specific configuration
     * @return Error if initialization failed, null otherwise
     */
    fun initialize(config: Configuration): Error? = null

    /**
     * Initialize the analytics provider asynchronously.
     *
     * The callback is invoked when initialization completes. The default
     * implementation does nothing.
     *
     * @param config The provider-specific configuration
     * @param callback Callback invoked with success or error result
     */
    fun initializeAsync(
        config: Configuration,
        callback: Callback<Unit, Error>,
    ) {}

    /**
     * Reset the analytics provider, cleaning up all resources.
     *
     * This method is optional and only needs to be implemented by providers
     * that require explicit cleanup.
     */
    fun reset() {}

    /**
     * Update the metadata for a specific session type.
     *
     * This method is optional and only needs to be implemented by providers
     * that support dynamic metadata updates.
     *
     * @param sessionType The type of session this metadata applies to
     * @param metadata Provider-specific metadata to associate with the session
     */
    fun updateMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>,
    ) {}

    /**
     * Update common reporting data that will be included with all events.
     *
     * This method is optional and only needs to be implemented by providers
     * that support global context data.
     *
     * @param commonData Common data for all reporting
     */
    fun updateCommonReportingData(commonData: CommonReportingData) {}

    /**
     * Report an analytics event.
     *
     * This method is optional and only needs to be implemented by providers
     * that support event reporting.
     *
     * @param event The event name or identifier
     * @param reportingData Provider-specific event data
     * @param sessionType The type of session this event belongs to (default: APPLICATION)
     */
    fun reportEvent(
        event: String,
        reportingData: Map<String, Any?>? = null,
        sessionType: ReportingSessionType = ReportingSessionType.APPLICATION,
    ) {}

    /**
     * Report metadata to the analytics provider.
     *
     * This method is optional and only needs to be implemented by providers
     * that support metadata reporting.
     *
     * @param sessionType The type of session this metadata applies to
     * @param metadata Provider-specific metadata to report
     */
    fun reportMetadata(
        sessionType: ReportingSessionType,
        metadata: Map<String, Any?>?,
    ) {}
}
