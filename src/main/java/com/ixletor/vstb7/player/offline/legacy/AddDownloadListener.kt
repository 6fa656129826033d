/*
 * Turns the download manager's change callback into a coroutine result: when a change arrives for
 * the download whose id matches the request, the listener unregisters itself and resumes the
 * continuation with that Download. Changes to other downloads are ignored.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class AddDownloadListener(
    private val request: DownloadRequest,
    private val adapter: ExoDownloadManagerAdapter,
    private val continuation: Continuation<Download>,
    logger: Logger,
) : ExoDownloadListenerCompat(logger) {

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        if (download.request.id == request.id) {
            // Removed before resuming so that a later change for this id cannot resume the
            // continuation a second time, which would throw.
            adapter.exoDownloadManager.removeListener(this)
            continuation.resume(download)
        }
    }
}
