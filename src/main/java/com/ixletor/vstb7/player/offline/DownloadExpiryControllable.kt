package com.ixletor.vstb7.player.offline

import androidx.media3.common.util.UnstableApi

@UnstableApi
interface DownloadExpiryControllable {
    /**
     * Expiry values are keyed by download URL, not by download id, and are in milliseconds.
     */
    fun storeLicenseExpiry(downloadURL: String, downloadExpiryMs: Long)
    fun retrieveLicenseExpiry(downloadURL: String): Long
    fun retrievePlaybackRemaining(downloadURL: String): Long
    fun invalidateDownloadExpiry(download: Download)
}
