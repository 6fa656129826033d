package com.ixletor.vstb7.analytics.session

/**
 * Defines a means of publishing an error event to an analytics session.
 */
internal interface AnalyticsSessionErrorEventPublisher <E, CTX> {
    /**
     * Provides a means of sending an error event to an [AnalyticsSession].
     *
     * Please ensure that there's a valid [AnalyticsReporter.ErrorEvents.event] and data in the [AnalyticsReporter.Configuration].
     */
    fun addErrorEvent(error: E, value: CTX?)
}
