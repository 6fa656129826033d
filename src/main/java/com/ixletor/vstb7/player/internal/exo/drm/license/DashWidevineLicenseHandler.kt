/*
 * Handles Widevine offline licenses for DASH downloads: it fetches a new license, reads the
 * remaining license time, renews a license and releases one. Each public operation builds its own
 * OfflineLicenseHelper, runs the blocking DRM work on Dispatchers.IO, and releases the helper in a
 * finally block. downloadLicense first loads DRM init data from the manifest and then passes that
 * format to the helper to get a key set ID. The other three operations read the stored key set ID
 * from the download and turn DrmSessionException into a Result.Failure with a numeric code.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import android.util.Log
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.dash.DashUtil
import androidx.media3.exoplayer.dash.manifest.DashManifest
import androidx.media3.exoplayer.drm.DrmSession
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import androidx.media3.exoplayer.offline.DownloadHelper
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@UnstableApi()
class DashWidevineLicenseHandler(private val drmDelegate: DRMDelegate,
                                 private val logger: Logger
): LicenseHandler {
 
    /**
     * Builds a Widevine helper that sends license requests to the given URL. The delegate's
     * headers are set as default request properties only when the map is non-empty. Session events
     * go to a logging listener on a handler for the current looper, or the main looper if there is
     * none.
     */
    private suspend fun getOfflineLicenseHelper(defaultLicenseUrl: String): OfflineLicenseHelper {

        val httpDataSourceFactory = DefaultLicenseHandlerFactory.initHttpDataSourceFactory()

        val requestProperties = drmDelegate.getDRMLicenseHeaders()
        if (requestProperties.isNotEmpty()) { httpDataSourceFactory.setDefaultRequestProperties(requestProperties) }
        val eventDis = DrmSessionEventListener.EventDispatcher().apply {
            addEventListener(
                Util.createHandlerForCurrentOrMainLooper(),
                DashWidevineDrmSessionEventListener(logger))
        }
        return OfflineLicenseHelper.newWidevineInstance(
            defaultLicenseUrl,
            httpDataSourceFactory,
            eventDis
        )
    }


    override suspend fun downloadLicense(
        downloadRequest: DownloadRequest,
        downloadHelper: DownloadHelper
    ): ByteArray {
        // These checks need a non-null URL, a DASH manifest and the Widevine scheme. Each failure
        // throws IllegalStateException through error(), before any helper exists to release.
        val drmLicenseURL = downloadRequest.drmLicenseURL ?: error("DRM License URL is null")
        val manifest = downloadHelper.manifest
        if (manifest !is DashManifest) error("Invalid Manifest! Expected Dash")
        if (downloadRequest.drmScheme != DRMScheme.WIDEVINE) error("Invalid DRMScheme ${downloadRequest.drmScheme}")

        // This data source comes from a fresh factory without the delegate's headers, so only the
        // license requests made by the helper carry them.
        val dataSource = DefaultLicenseHandlerFactory.initHttpDataSourceFactory().createDataSource()
        val helper = getOfflineLicenseHelper(drmLicenseURL)
        // An IOException is logged with its stack trace and then rethrown. The helper is released
        // on both success and failure.
        return withContext(Dispatchers.IO) {
            try {
                val trackFormat = downloadDRMInitData(dataSource, manifest)
                acquireLicense(trackFormat, helper)
            }catch (ex: IOException){
                logger.error { "An IO Exception Occurred: " + Log.getStackTraceString(ex) }
                throw ex
            }finally {
                helper.release()
            }
        }
    }

    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // The download's media URL is passed as the helper's default license URL here.
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        // The cast requires the download to be an ExoDownloadAdapter, which holds the key set ID.
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                val helper = offlineLicenseHelper
                val keySetID = exoDownloadAdapter.keySetID
                // The pair holds the license duration and the playback duration remaining, both in
                // seconds.
                val durationRemainingSec = helper.getLicenseDurationRemainingSec(keySetID)
                Result.Success(LicenseInfo(durationRemainingSec.first, durationRemainingSec.second))
            } catch (ex: DrmSession.DrmSessionException) {
                // Only DrmSessionException becomes a Failure here; any other exception propagates
                // out of withContext.
                Result.Failure(Error(8389125, "Failed to fetch License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                val keySetID = exoDownloadAdapter.keySetID
                // The helper returns the renewed key set ID as bytes, which is passed back
                // unchanged.
                val byteArray = offlineLicenseHelper.renewLicense(keySetID)
                Result.Success(byteArray)
            } catch (ex: DrmSession.DrmSessionException) {
                Result.Failure(Error(8389125, "Failed to renew License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)
        val exoDownloadAdapter = download as ExoDownloadAdapter
        return withContext(Dispatchers.IO) {
            try {
                val keySetID = exoDownloadAdapter.keySetID
                offlineLicenseHelper.releaseLicense(keySetID)
                Result.Success(Unit)
            } catch (ex: DrmSession.DrmSessionException) {
                // A failed release is reported with code 517 instead of the 8389125 used for info
                // and renewal.
                Result.Failure(Error(517, "Failed to release License Info"))
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    // utils
    private suspend fun downloadDRMInitData(dataSource: DataSource, manifest: DashManifest): Format {
        // The block runs synchronously on the calling IO thread. On cancellation that thread is
        // interrupted, so a blocked load can end with InterruptedException, which is passed on.
        // Only period 0 is read. A null result, meaning no DRM init data was found, throws
        // IllegalArgumentException from requireNotNull.
        return suspendCancellableCoroutine { continuation ->
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation {
                thread.interrupt()
            }
            try {
                val formatWithDrmInitData = requireNotNull(DashUtil.loadFormatWithDrmInitData(
                    dataSource,
                    manifest.getPeriod(0)
                ))
                continuation.resume(formatWithDrmInitData)
            } catch (ex: IOException) {
                continuation.resumeWithException(ex)
            } catch (ex: InterruptedException) {
                continuation.resumeWithException(ex)
            }
        }
    }

    private suspend fun acquireLicense(trackFormat: Format, helper: OfflineLicenseHelper): ByteArray{
        // This uses the same synchronous pattern with interrupt-on-cancel. Only
        // DrmSessionException is forwarded through the continuation; any other exception is thrown
        // from the block itself.
        return suspendCancellableCoroutine { continuation ->
            val thread = Thread.currentThread()
            continuation.invokeOnCancellation {
                thread.interrupt()
            }
            try {
                // The license is requested for the DRM init data in trackFormat, and the returned
                // bytes are the offline key set ID.
                val keySetId = helper.downloadLicense(trackFormat)
                continuation.resume(keySetId)
            } catch (exception: DrmSession.DrmSessionException) {
                continuation.resumeWithException(exception)
            }
        }
    }
}
