/*
 * Wraps an error report and copies its fields into the ReportingData map at construction, keyed by
 * the companion's constants.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

/**
 * Application error information
 */
data class ApplicationError(
    val code: String,
    val message: String,
    val description: String? = null,
    val internalError: Error? = null,
    val errorSeverity: ErrorSeverity? = null,
) : ReportingData {
    override val data: MutableMap<String, Any> = mutableMapOf()

    init {
        data[APP_ERROR_CODE] = code
        data[APP_ERROR_MESSAGE] = message
        description?.let { data[APP_ERROR_DESCRIPTION] = it }
        // The internal error is stored as its toString text and the severity as its severity
        // property, so the map holds only those flattened forms; a null optional field leaves no
        // key.
        internalError?.let { data[APP_ERROR_INTERNAL] = it.toString() }
        errorSeverity?.let { data[APP_ERROR_SEVERITY] = it.severity }
    }

    companion object ApplicationErrorDataKey {
        const val APP_ERROR_CODE = "error"
        const val APP_ERROR_MESSAGE = "error_message"
        const val APP_ERROR_DESCRIPTION = "error_description"
        const val APP_ERROR_INTERNAL = "error_internal"
        const val APP_ERROR_SEVERITY = "error_severity"
    }
}
