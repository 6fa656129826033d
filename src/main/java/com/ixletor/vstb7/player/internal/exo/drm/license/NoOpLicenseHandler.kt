/*
 * Implements LicenseHandler for content without a supported license flow: every operation returns
 * at once and succeeds, never producing an Error.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.DownloadHelper

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo

@UnstableApi
class NoOpLicenseHandler: LicenseHandler {

    /**
     * An empty array stands for no license; requestLicenseInfo likewise reports a LicenseInfo
     * built from two zeros, and renewLicense returns an empty array.
     */
    override suspend fun downloadLicense(downloadRequest: DownloadRequest,
                                         downloadHelper: DownloadHelper): ByteArray = ByteArray(0)

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> =
        Result.Success(LicenseInfo(0, 0))

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> =
        Result.Success(ByteArray(0))

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> =
        Result.Success(Unit)

}
