package com.ixletor.vstb7.player.internal.exo.drm.license

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo

import java.io.IOException

/**
 * Handles the DRM license of an offline download: fetching it during download, querying its info,
 * renewing it and purging it, with the last three reporting failure through Result rather than
 * exceptions.
 */
interface LicenseHandler {

    /**
     * Returns the raw license bytes and may throw IOException.
     */
    @UnstableApi
    @Throws(IOException::class)
    suspend fun downloadLicense(downloadRequest: DownloadRequest,
                                downloadHelper: DownloadHelper): ByteArray

    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>

    suspend fun renewLicense(download: Download): Result<ByteArray, Error>

    suspend fun purgeLicense(download: Download): Result<Unit, Error>

}
