/*
 * Fills the controller's downloads map from a loaded list, keyed by request URI, then marks
 * loading done and may purge expired downloads.
 */
package com.ixletor.vstb7.player.offline.service.internal

import androidx.media3.exoplayer.offline.Download

import com.ixletor.vstb7.player.offline.internal.ExpiredDownloadTaskProcessor
import com.ixletor.vstb7.player.offline.internal.exo.copyWith

internal fun DownloadMediaController.addLoadedDownloads(downloadList: ArrayList<Download>) {
    // A later entry with the same URI replaces an earlier one.
    downloadList.forEach { download ->
        downloads[download.request.uri] = if (download.state == Download.STATE_DOWNLOADING) {
            // A download still marked downloading when loaded is stored as queued.
            download.copyWith(state = Download.STATE_QUEUED)
        } else {
            download
        }
    }
    allDownloadsLoaded = true
    if (downloadsAutoPurgeOnExpiry) {
        ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(appContext, this, downloadLogger)
    }
}
