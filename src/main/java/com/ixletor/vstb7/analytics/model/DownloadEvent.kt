/*
 * Lists the stages of a download's lifecycle that can be reported, each carrying the lowercase
 * string sent as its event name.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Reports use the event string, not the constant name, so renaming a constant leaves reported
 * values unchanged.
 */
enum class DownloadEvent(val event: String) {
    DOWNLOAD_REQUEST("download_request"),
    DOWNLOAD_START("download_start"),
    DOWNLOAD_PREPARED("download_prepared"),
    DOWNLOAD_STARTED("download_started"),
    DOWNLOAD_INPROGRESS("download_inprogress"),
    DOWNLOAD_PAUSED("download_paused"),
    DOWNLOAD_RESUMED("download_resumed"),
    DOWNLOAD_STOPPED("download_stopped"),
    DOWNLOAD_COMPLETED("download_completed"),
    DOWNLOAD_DELETED("download_deleted"),
    DOWNLOAD_ERROR("download_error")
}
