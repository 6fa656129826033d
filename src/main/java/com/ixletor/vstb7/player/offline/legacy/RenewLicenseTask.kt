/*
 * Rebuilds the wrapped Exo download's request from its id, URI, stream keys, data, custom cache
 * key and MIME type. It then writes a copy of the download carrying that request straight into the
 * adapter's download index. The builder is not given the old key set id, so the stored request has
 * none.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DownloadRequest
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter

internal class RenewLicenseTask(
    private val download: Download,
    private val adapter: ExoDownloadManagerAdapter,
) {

    fun run() {
        // The cast assumes an ExoDownloadAdapter. Any other Download implementation throws
        // ClassCastException here.
        val preUpdateRequest = (download as ExoDownloadAdapter).download.request

        val postUpdateRequest =
            DownloadRequest.Builder(preUpdateRequest.id, preUpdateRequest.uri)
                .setStreamKeys(preUpdateRequest.streamKeys)
                .setData(preUpdateRequest.data)
                .setCustomCacheKey(preUpdateRequest.customCacheKey)
                .setMimeType(preUpdateRequest.mimeType)
                .build()

        val postUpdateDownload =
            (download as ExoDownloadAdapter).download.copyWith(request = postUpdateRequest)

        (adapter.downloadIndex as DefaultDownloadIndex).putDownload(postUpdateDownload)
    }
}
