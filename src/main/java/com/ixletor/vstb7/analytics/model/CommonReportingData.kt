package com.ixletor.vstb7.analytics.model

/**
 * Context data shared by analytics reports: application, user, device and A/B testing information.
 */

data class CommonReportingData(
    val app: Application,
    val user: User? = null,
    val device: Device? = null,
    val abTesting: ABTesting? = null
)
