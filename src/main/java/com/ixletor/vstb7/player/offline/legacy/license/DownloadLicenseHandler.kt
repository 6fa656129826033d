/*
 * Describes license work for downloads: fetching a license while a download is prepared, then
 * purging, inspecting and renewing it for an existing download. All members suspend, so callers
 * need a coroutine.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo

import java.io.IOException

internal interface DownloadLicenseHandler {

    /**
     * Unlike the other members, failures here surface as an IOException rather than a Result.
     */
    @UnstableApi
    @Throws(IOException::class)
    suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper): ByteArray
    suspend fun purgeLicense(download: Download): Result<Unit, Error>
    suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>
    suspend fun renewLicense(download: Download): Result<ByteArray, Error>
}
