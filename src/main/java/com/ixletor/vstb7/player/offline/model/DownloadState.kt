package com.ixletor.vstb7.player.offline.model

/**
 * DownloadState
 * Represents the state of a download
 *
 * @property QUEUED Returned when a download is queued
 * @property DOWNLOADING Returned when a download is downloading
 * @property PAUSED  Returned when downloads are paused
 * @property FAILED  Returned when a download has failed
 * @property COMPLETED Returned when a download is downloaded successfully
 * @property REMOVING Returned when a request is removed from the downloads db
 * @property STALE when the manifest information has expired
 */

enum class DownloadState {
    /**
     * Adding or reordering constants changes ordinal() and compareTo results for any code that
     * depends on them.
     */
    QUEUED,
    DOWNLOADING,
    PAUSED,
    FAILED,
    COMPLETED,
    REMOVING,
    STALE
}
