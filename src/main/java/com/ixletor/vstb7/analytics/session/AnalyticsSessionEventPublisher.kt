package com.ixletor.vstb7.analytics.session

import com.ixletor.vstb7.analytics.model.CustomEvent
import com.ixletor.vstb7.error.Error

/**
 * Defines a means of publishing a custom event to another analytics session.
 */
internal interface AnalyticsSessionEventPublisher {
    /**
     * Provides a means of sending an custom event to an [AnalyticsSession].
     *
     * Please make sure there is a valid name (not empty or blank), event (not empty or blank), and data map in the [CustomEvent].
     */
    fun addEvent(event: CustomEvent): Error?
}
