/*
 * Builds the analytics payload for a failed download. Code and message are always written.
 * Description, internal error text and severity are added only when non-null. Any container,
 * journey and location maps are merged into the same map.
 */
package com.ixletor.vstb7.analytics.model

data class DownloadError(val content: Content, val playbackSource: PlaybackSource? = null,
                         val container: ApplicationContainer? = null,
                         val userJourney: UserJourney? = null,
                         val location: Location? = null,
                         val code: String, val message: String, val description: String? = null,
                         val internalError: com.ixletor.vstb7.error.Error? = null,
                         val errorSeverity: ErrorSeverity? = null) : ReportingData {

    override val data : MutableMap<String, Any> = mutableMapOf()

    companion object DownloadErrorDataKey {
        const val DOWNLOAD_ERROR_CODE = "error"
        const val DOWNLOAD_ERROR_MESSAGE = "error_message"
        const val DOWNLOAD_ERROR_DESCRIPTION = "error_description"
        const val DOWNLOAD_ERROR_INTERNAL = "error_internal"
        const val DOWNLOAD_ERROR_SEVERITY = "error_severity"
    }

    init {
        data[DOWNLOAD_ERROR_CODE] = code
        data[DOWNLOAD_ERROR_MESSAGE] = message
        description?.let { data[DOWNLOAD_ERROR_DESCRIPTION] = it }
        internalError?.let { data[DOWNLOAD_ERROR_INTERNAL] = it.toString() }
        // putAll overwrites existing keys, so a merged map holding a key such as error would
        // replace the code written above; severity, written last, wins over any merged value.
        container?.let { data.putAll(it.data) }
        userJourney?.let { data.putAll(it.data) }
        location?.let { data.putAll(it.data) }
        errorSeverity?.let { data[DOWNLOAD_ERROR_SEVERITY] = it.severity }
    }
}
