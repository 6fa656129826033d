/*
 * Handles downloads that need no license: every call succeeds at once with empty or zero values
 * and performs no network or storage work.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo

@UnstableApi
internal class NoOpDownloadLicenseHandler : DownloadLicenseHandler {

    override suspend fun downloadLicense(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper): ByteArray {
        // An empty array stands for a license that does not exist, so callers can store it without
        // a null check.
        return ByteArray(0)
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        return Result.Success(Unit)
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // Both values are zero because there is no license to describe.
        return Result.Success(LicenseInfo(0L, 0L))
    }

    /**
     * Renewal also succeeds with an empty array instead of failing.
     */
    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        return Result.Success(ByteArray(0))
    }
}
