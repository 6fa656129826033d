/*
 * Waits for the download manager to report that the download with the given id was removed. It
 * then unregisters itself and resumes the waiting coroutine with Unit. Removals of other ids are
 * ignored.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import com.ixletor.vstb7.logging.Logger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PurgeDownloadListener(
    private val downloadId: String,
    private val adapter: ExoDownloadManagerAdapter,
    private val continuation: Continuation<Unit>,
    logger: Logger,
) : ExoDownloadListenerCompat(logger) {

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        if (download.request.id == downloadId) {
            adapter.exoDownloadManager.removeListener(this)
            continuation.resume(Unit)
        }
    }
}
