package com.ixletor.vstb7.analytics.model

import com.ixletor.vstb7.error.Error

/**
 * Data broadcasted as part of the playback error event
 * @param errorType the reported error type key
 * @param errorCodeInternal player internal error code
 * @param errorSeverity the error severity
 */
data class PlaybackError(
    val content: Content? = null,
    val playbackSource: PlaybackSource? = null,
    val container: ApplicationContainer? = null,
    val userJourney: UserJourney? = null,
    val location: Location? = null,

    /**
     * Error code
     */
    val code: String,

    /**
     * Error message
     */
    val message: String,

    /**
     * Error description
     */
    val description: String? = null,

    /**
     * The internal error
     */
    val internalError: Error? = null,

    /**
     * The error type key.
     */
    val errorType: String? = null,

    val errorCodeInternal: String? = null,

    /**
     * The error severity
     * @see [ErrorSeverity]
     */
    val errorSeverity: ErrorSeverity? = null,

    ) : ReportingData {
    /**
     * Insertion-ordered; rewriting a key replaces its value but keeps the key's first position.
     */
    override val data: MutableMap<String, Any> = LinkedHashMap()

    init {
        // Code and message are always present; each nullable field below adds its key only when
        // non-null.
        data[PlaybackErrorDataKey.PLAYER_ERROR_CODE] = code
        data[PlaybackErrorDataKey.PLAYER_ERROR_MESSAGE] = message
        description?.let {
            data[PlaybackErrorDataKey.PLAYER_ERROR_DESCRIPTION] = description
        }
        internalError?.let {
            data[PlaybackErrorDataKey.PLAYER_ERROR_INTERNAL] = internalError.toString()
        }


        // Fill container data implicitly
        container?.let {
            // putAll overwrites keys already set, so container, then user journey, then location
            // values win over earlier entries.
            data.putAll(container.data)
        }
        // Fill in user journey data implicitly
        userJourney?.let {
            data.putAll(userJourney.data)
        }

        location?.let {
            data.putAll(location.data)
        }


        // Written after the merged maps, so type and severity replace any same keys those maps
        // carried.
        errorType?.let {
            data[PlaybackErrorDataKey.PLAYER_ERROR_TYPE] = errorType
        }

        errorSeverity?.let {
            data[PlaybackErrorDataKey.PLAYER_ERROR_SEVERITY] = errorSeverity.severity
        }

    }

    companion object PlaybackErrorDataKey {
        const val PLAYER_ERROR_CODE = "error"
        const val PLAYER_ERROR_MESSAGE = "error_message"
        const val PLAYER_ERROR_DESCRIPTION = "error_description"
        const val PLAYER_ERROR_INTERNAL = "error_internal"
        const val ERROR_CODE = "error_code"
        const val PLAYER_ERROR_TYPE = "error_type"
        const val PLAYER_ERROR_SEVERITY = "error_severity"

    }
}
