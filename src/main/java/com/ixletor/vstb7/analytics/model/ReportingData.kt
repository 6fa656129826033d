package com.ixletor.vstb7.analytics.model

/**
 * Interface representing reporting data for tracking and analytics purposes.
 */
interface ReportingData {
    /**
     * Data for reporting purposes.
     */
    val data : Map<String, Any>
}
