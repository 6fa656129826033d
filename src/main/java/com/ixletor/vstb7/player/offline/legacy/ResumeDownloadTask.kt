/*
 * Resumes a download according to its state. Completed downloads are left alone. Failed ones are
 * re-added to the Exo download manager with a request rebuilt from the old one. Any other state
 * has its stop reason cleared to 0.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.DownloadRequest
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.util.stackTraceString
import org.json.JSONException

internal class ResumeDownloadTask(
    private val download: Download,
    private val adapter: ExoDownloadManagerAdapter,
) {

    fun run() {
        when (download.state) {
            // There is nothing to resume, so a finished download is left untouched.
            DownloadState.COMPLETED -> {
            }
            DownloadState.FAILED -> {
                try {
                    // On Resume if this is failed download, we need to delegate
                    // Exo to download it again. Re-create a DownloadRequest
                    val failedDownload = (download as ExoDownloadAdapter).download
                    val originalDownloadRequest = failedDownload.request
                    // Only the id, URI, stream keys, data, custom cache key and MIME type are
                    // copied. The key set id is not passed, so the new request carries none.
                    val recreatedDownloadRequest =
                        DownloadRequest.Builder(
                            originalDownloadRequest.id,
                            originalDownloadRequest.uri
                        )
                            .setStreamKeys(originalDownloadRequest.streamKeys)
                            .setData(originalDownloadRequest.data)
                            .setCustomCacheKey(originalDownloadRequest.customCacheKey)
                            .setMimeType(originalDownloadRequest.mimeType)
                            .build()
                    adapter.exoDownloadManager.addDownload(recreatedDownloadRequest)
                } catch (e: RuntimeException) {
                    // Errors are only logged, including a ClassCastException when the download is
                    // not an ExoDownloadAdapter. The caller sees no failure.
                    adapter.downloadLogger.error { "Resume failed : ${e.stackTraceString()}" }
                } catch (ex: JSONException) {
                    adapter.downloadLogger.error { "Download parsing failed: $ex" }
                }
            }
            else -> {
                // Clearing the stop reason of the download so it resumes
                adapter.exoDownloadManager.setStopReason(download.id, 0)
            }
        }
    }
}
