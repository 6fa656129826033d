/*
 * Stores and reads a license expiry time per media URL, reports remaining playback per URL, and
 * invalidates a download's expiry.
 */
package com.ixletor.vstb7.player.offline

import androidx.media3.common.util.UnstableApi

@UnstableApi
interface DownloadExpiryControllable {
    fun storeLicenseExpiry(mediaUrl: String, expiryTimeInMillis: Long)
    fun retrieveLicenseExpiry(mediaUrl: String): Long
    fun retrievePlaybackRemaining(mediaUrl: String): Long
    fun invalidateDownloadExpiry(download: Download)
}
