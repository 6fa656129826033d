/*
 * Copies the loaded downloads into the adapter's exoDownloads map, keyed by request id, so a
 * repeated id keeps only the later entry. It then marks loading as complete. When auto-purge on
 * expiry is enabled, it runs the expiry processor over the adapter.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.Download
import com.ixletor.vstb7.player.offline.internal.ExpiredDownloadTaskProcessor

internal class LoadDownloadsTask(
    private val downloadList: ArrayList<Download>,
    private val adapter: ExoDownloadManagerAdapter,
) {

    fun run() {
        for (exoDownload in downloadList) {
            val downloadId = exoDownload.request.id
            val downloadAfterLoad = if (exoDownload.state == Download.STATE_DOWNLOADING) {
                // Downloads that were still downloading are restored as queued
                exoDownload.copyWith(state = Download.STATE_QUEUED)

            } else {
                exoDownload
            }
            adapter.exoDownloads[downloadId] = downloadAfterLoad
        }
        // This is set only after every entry is in the map. An empty list still marks loading as
        // complete.
        adapter.allDownloadsLoaded = true
        if (adapter.downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(
                adapter.appContext,
                adapter,
                adapter.downloadLogger
            )
        }
    }
}
