/*
 * Describes a download: id, media URL, progress, metadata, state, and a reassignable expiration.
 */
package com.ixletor.vstb7.player.offline

import com.ixletor.vstb7.player.offline.model.DownloadState

    interface Download {
        val id: String
        var expiration: Long
        val mediaURL: String
        val progressPercent: Float
        val metadata: String
        val state: DownloadState
    }
