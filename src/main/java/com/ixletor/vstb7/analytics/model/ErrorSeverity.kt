/*
 * Defines three error severity levels, each reported by its uppercase severity string.
 */
package com.ixletor.vstb7.analytics.model

enum class ErrorSeverity(val severity: String) {
    CRITICAL("CRITICAL"),
    WARNING("WARNING"),
    INFO("INFO")
}
