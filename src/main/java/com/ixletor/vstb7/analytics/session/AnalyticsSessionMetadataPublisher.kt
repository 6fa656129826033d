package com.ixletor.vstb7.analytics.session

/**
 *  Defines a means of publishing meta data to another analytics session.
 */
interface AnalyticsSessionMetadataPublisher {
    /**
     * Provides a means of sending custom metadata to an [AnalyticsSession].
     */
    fun addMetadata(metadata: Map<String, Any>)

    /**
     * Provides a means of update custom metadata in an [AnalyticsSession].
     */
    fun updateMetadata(metadata: Map<String, Any>)
}
