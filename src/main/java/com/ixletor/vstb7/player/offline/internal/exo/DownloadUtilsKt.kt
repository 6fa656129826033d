/*
 * Helpers around Media3 downloads: copyWith builds a new Download that keeps every field of the
 * receiver except the ones passed in. The other two functions turn integer codes into the app's
 * MediaType or into a log label. The functions share no state and can be called in any order.
 */
package com.ixletor.vstb7.player.offline.internal.exo

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest

import com.ixletor.vstb7.player.model.MediaType

/**
 * A utility function to clone a Media3 [Download] object with new values.
 */
@UnstableApi
fun Download.copyWith(
    request: DownloadRequest = this.request,
    state: Int = this.state,
    startTimeMs: Long = this.startTimeMs,
    updateTimeMs: Long = this.updateTimeMs,
    contentLength: Long = this.contentLength,
    stopReason: Int = this.stopReason,
    failureReason: Int = this.failureReason,
    downloadProgress: DownloadProgress = DownloadProgress().also {
        // The default progress is a new DownloadProgress filled from the receiver's byte count and
        // percentage, so the copy does not hold the receiver's own progress object; the default is
        // built again on each call.
        it.bytesDownloaded = this.bytesDownloaded
        it.percentDownloaded = this.percentDownloaded
    }
): Download = Download(
    request,
    state,
    startTimeMs,
    updateTimeMs,
    contentLength,
    stopReason,
    failureReason,
    downloadProgress
)

/**
 * Converts Media3's integer download request type to our friendlier `MediaType` enum.
 */
internal fun downloadRequestTypeToMediaType(requestType: Int): MediaType =
    when(requestType) {
        // Only these three request type values map to a specific MediaType; every other integer,
        // negative ones included, falls through to OTHER.
        0 -> MediaType.DASH
        1 -> MediaType.SMOOTH_STREAMING
        2 -> MediaType.HLS
        else -> MediaType.OTHER
    }

/**
 * Maps each of the seven Download state constants to a label, and returns "Unknown" for any other
 * Int, so logging an unexpected state never throws.
 */
@UnstableApi
internal fun Int.toLoggableDownloadState(): String =
    when(this) {
        Download.STATE_QUEUED -> "Queued"
        Download.STATE_STOPPED -> "Stopped"
        Download.STATE_DOWNLOADING -> "Downloading"
        Download.STATE_COMPLETED -> "Completed"
        Download.STATE_FAILED -> "Failed"
        Download.STATE_REMOVING -> "Removing"
        Download.STATE_RESTARTING -> "Restarting"
        else -> "Unknown"
    }
