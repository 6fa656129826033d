/*
 * Resumes a download by sending a command to the app's DownloadService through the static helpers
 * of Media3's DownloadService. The command is chosen from the ordinal of the download state.
 * Nothing is returned, and failures in the re-add path are only logged.
 */
package com.ixletor.vstb7.player.offline.service.internal

import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService as ExoDownloadService

import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.service.DownloadService
import com.ixletor.vstb7.util.applicationContext
import com.ixletor.vstb7.util.stackTraceString

import org.json.JSONException

internal fun DownloadMediaController.resumeDownload(download: Download) {
    // Branches on the ordinal of the download state: 4 does nothing, 3 re-adds the request,
    // any other state clears the stop reason.
    when (download.state.ordinal) {
        4 -> Unit

        3 -> {
            try {
                // A Download that is not an ExoDownloadAdapter throws ClassCastException, which
                // the generic catch below logs.
                val triggeredDownload = (download as ExoDownloadAdapter).download
                // The rebuilt request keeps every field, including the key set id, so the re-added
                // download reuses its stored license key.
                val activeRequest = DownloadRequest.Builder(
                    triggeredDownload.request.id,
                    triggeredDownload.request.uri
                )
                    .setStreamKeys(triggeredDownload.request.streamKeys)
                    .setData(triggeredDownload.request.data)
                    .setCustomCacheKey(triggeredDownload.request.customCacheKey)
                    .setMimeType(triggeredDownload.request.mimeType)
                    .setKeySetId(triggeredDownload.request.keySetId)
                    .build()
                // The final false means the service is not started in the foreground.
                ExoDownloadService.sendAddDownload(
                    applicationContext,
                    DownloadService::class.java,
                    activeRequest,
                    false
                )
            } catch (jsonException: JSONException) {
                // JSONException is caught first and logs only the exception text, while any other
                // failure logs a full stack trace.
                downloadLogger.error { "Download parsing failed: $jsonException" }
            } catch (exc: Exception) {
                downloadLogger.error { "Resume failed : ${exc.stackTraceString()}" }
            }
        }

        // 0: no stop reason
        else -> ExoDownloadService.sendSetStopReason(
            applicationContext,
            DownloadService::class.java,
            download.id,
            0,
            false
        )
    }
}
