/*
 * Writes the download back to the download index with copyWith, replacing its request with one
 * that carries no key set id, so the stored record keeps no offline license key reference.
 */
package com.ixletor.vstb7.player.offline.service.internal

import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DownloadRequest

import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.copyWith
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter

internal fun DownloadMediaController.renewLicense(download: Download) {
    // Only an ExoDownloadAdapter is accepted; any other Download type throws ClassCastException
    // here.
    download as ExoDownloadAdapter
    val exoDownload = download.download
    // Rebuild the stored request without its key set id.
    val downloadRequest =
        DownloadRequest.Builder(exoDownload.request.id, exoDownload.request.uri)
            .setStreamKeys(exoDownload.request.streamKeys)
            .setData(exoDownload.request.data)
            .setCustomCacheKey(exoDownload.request.customCacheKey)
            .setMimeType(exoDownload.request.mimeType)
            // don't setKeySetId
            .build()
    // The cast means downloadIndex must be a DefaultDownloadIndex, whose putDownload overwrites
    // the stored entry for this request.
    val defaultDownloadIndex = downloadIndex as DefaultDownloadIndex
    defaultDownloadIndex.putDownload(exoDownload.copyWith(request = downloadRequest))
}
