/*
 * Describes an error a user hit as ReportingData, building its flat data map once at construction.
 */
package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

data class UserError(
    val code: String,
    val message: String,
    val description: String? = null,
    val internalError: Error? = null,
    val errorSeverity: ErrorSeverity? = null
) : ReportingData {

    companion object UserErrorDataKey {
        const val USER_ACTION_ERROR_CODE = "error"
        const val USER_ACTION_ERROR_MESSAGE = "error_message"
        const val USER_ACTION_ERROR_DESCRIPTION = "error_description"
        const val USER_ACTION_ERROR_INTERNAL = "error_internal"
        const val USER_ACTION_ERROR_SEVERITY = "error_severity"
    }

    override val data: MutableMap<String, Any> = mutableMapOf()

    /**
     * Code and message are always stored. Description, internal error as its toString and severity
     * are added only when non-null. The data map is never updated after construction.
     */
    init {
        data[USER_ACTION_ERROR_CODE] = code
        data[USER_ACTION_ERROR_MESSAGE] = message

        description?.let { data[USER_ACTION_ERROR_DESCRIPTION] = it }
        internalError?.let { data[USER_ACTION_ERROR_INTERNAL] = it.toString() }
        errorSeverity?.let { data[USER_ACTION_ERROR_SEVERITY] = it.severity }
    }
}
