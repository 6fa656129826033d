/*
 * Applies one change to the adapter's exoDownloads map, keyed by request id. A removal deletes the
 * entry. Otherwise the download is stored, replacing any earlier one.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.Download

internal class UpdateDownloadTask(
    private val isRemoval: Boolean,
    private val adapter: ExoDownloadManagerAdapter,
    private val download: Download,
) {
    fun run() {
        if (isRemoval) {
            adapter.exoDownloads.remove(download.request.id)
        } else {
            adapter.exoDownloads[download.request.id] = download
        }
    }
}
