/*
 * Manages the Widevine license lifecycle for offline DASH downloads through Media3's
 * OfflineLicenseHelper. downloadLicense validates the request, loads the DRM init format of the
 * manifest's first period, and exchanges it for a key set ID. purgeLicense, renewLicense and
 * requestLicenseInfo cast the Download to ExoDownloadAdapter and act on its stored keySetID,
 * passing the download's media URL as the default license URL. Each operation builds a fresh
 * helper carrying the delegate's headers and a logging listener, runs the blocking calls on
 * Dispatchers.IO, and releases the helper in a finally block.
 */
package com.ixletor.vstb7.player.offline.legacy.license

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
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.buildHttpDataSourceFactory
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Stateless apart from its injected delegate and logger, so every call builds and disposes of its
 * own license helper.
 */
@UnstableApi
class DashWidevineDownloadLicenseHandler(
    private val drmDelegate: DRMDelegate,
    private val logger: Logger,
) : DownloadLicenseHandler {

    /**
     * The suspendCancellableCoroutine block runs synchronously on the caller's thread, so the
     * blocking DashUtil read happens inline. Only period 0 is inspected. A null format fails
     * requireNotNull, and that exception is not among those caught here.
     */
    private suspend fun downloadDRMInitData(
        dataSource: DataSource,
        manifest: DashManifest,
    ) = suspendCancellableCoroutine<Format> {

        // Capturing the running thread lets cancellation interrupt the blocking read instead of
        // waiting for it to finish.
        val thread = Thread.currentThread()
        it.invokeOnCancellation { thread.interrupt() }

        try {
            val format = requireNotNull(DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0)))
            it.resume(format)
        } catch (exp: IOException) {
            it.resumeWithException(exp)
        } catch (exp: InterruptedException) {
            it.resumeWithException(exp)
        }
    }

    /**
     * Uses the same inline blocking pattern as downloadDRMInitData and resumes with the key set ID
     * bytes returned by the helper. Only DrmSessionException is routed through
     * resumeWithException.
     */
    private suspend fun acquireLicense(
        format: Format,
        offlineLicenseHelper: OfflineLicenseHelper,
    ) = suspendCancellableCoroutine<ByteArray> {
        val thread = Thread.currentThread()
        it.invokeOnCancellation { thread.interrupt() }
        try {
            val keySetID = offlineLicenseHelper.downloadLicense(format)
            it.resume(keySetID)
        } catch (exp: DrmSession.DrmSessionException) {
            it.resumeWithException(exp)
        }
    }

    /**
     * The returned helper owns DRM resources, so every caller must call release on it.
     */
    private suspend fun getOfflineLicenseHelper(
        defaultLicenseUrl: String,
    ): OfflineLicenseHelper {
        val httpDataSourceFactory = buildHttpDataSourceFactory()
        val drmLicenseHeader = drmDelegate.getDRMLicenseHeaders()
        // Headers are applied only when the delegate supplies at least one entry.
        if (drmLicenseHeader.isNotEmpty()) {
            httpDataSourceFactory.setDefaultRequestProperties(drmLicenseHeader)
        }

        // The handler uses the current thread's looper if it has one, otherwise the main looper,
        // so listener callbacks are delivered there.
        val eventDispatcher = DrmSessionEventListener.EventDispatcher().apply {
            addEventListener(
                Util.createHandlerForCurrentOrMainLooper(),
                DashWidevineDrmSessionEventListener(logger)
            )
        }

        return OfflineLicenseHelper.newWidevineInstance(
            defaultLicenseUrl,
            httpDataSourceFactory,
            eventDispatcher,
        )
    }

    /**
     * Each failed precondition (null license URL, non-DASH manifest, non-Widevine scheme) throws
     * IllegalStateException before any network work starts.
     */
    override suspend fun downloadLicense(
        downloadRequest: DownloadRequest,
        downloadHelper: DownloadHelper,
    ): ByteArray {
        val drmLicenseURL = checkNotNull(downloadRequest.drmLicenseURL) {
            "DRM License URL is null"
        }

        val manifest = downloadHelper.manifest
        check(manifest is DashManifest) { "Invalid Manifest! Expected Dash" }
        check(downloadRequest.drmScheme == DRMScheme.WIDEVINE) {
            "Invalid DRMScheme ${downloadRequest.drmScheme}"
        }

        /** Initiate DRM Manifest and Request License Key **/
        val offlineDRMDataSource = buildHttpDataSourceFactory().createDataSource()
        // The helper is built before the switch to Dispatchers.IO, so its event handler binds to
        // the caller's looper.
        val offlineLicenseHelper = getOfflineLicenseHelper(drmLicenseURL)

        var keySetID: ByteArray
        // The helper is released in finally whether the license fetch succeeds or fails.
        // IOException is logged and rethrown, while any other exception propagates without
        // logging.
        return withContext(Dispatchers.IO) {
            try {
                val format = downloadDRMInitData(offlineDRMDataSource, manifest)
                keySetID = acquireLicense(format, offlineLicenseHelper)
            } catch (exp: IOException) {
                logger.error { "An IO Exception Occurred: ${Log.getStackTraceString(exp)}" }
                throw exp
            } finally {
                offlineLicenseHelper.release()
            }
            keySetID
        }
    }

    /**
     * Asks the license server to release the stored key set. Passing a Download that is not an
     * ExoDownloadAdapter throws ClassCastException.
     */
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)

        @Suppress("UNCHECKED_CAST") val exoDownload =
            download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                offlineLicenseHelper.releaseLicense(exoDownload.keySetID)
                Result.Success(Unit)
            } catch (exp: DrmSession.DrmSessionException) {
                // A DrmSessionException becomes a Failure with code 517 rather than a thrown
                // exception.
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 517,
                        errorMessage = "Failed to release License Info: $exp",
                    )
                )
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }

    /**
     * Returns the new key set ID produced by renewal. The caller is responsible for storing it in
     * place of the old one.
     */
    override suspend fun renewLicense(download: Download): Result<ByteArray, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)

        @Suppress("UNCHECKED_CAST") val exoDownload =
            download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                val keySetId: ByteArray = offlineLicenseHelper.renewLicense(exoDownload.keySetID)
                Result.Success(keySetId)
            } catch (exp: DrmSession.DrmSessionException) {
                // Renewal failures use code 8389125, the same code that requestLicenseInfo uses.
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 8389125,
                        errorMessage = "Failed to renew License Info: $exp",
                    )
                )
            } finally {                offlineLicenseHelper.release()
            }
        }
    }

    /**
     * getLicenseDurationRemainingSec yields a pair of remaining seconds, which is copied into
     * LicenseInfo in the same order. For example, Pair(3600, 600) becomes LicenseInfo(3600, 600).
     */
    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        val offlineLicenseHelper = getOfflineLicenseHelper(download.mediaURL)

        @Suppress("UNCHECKED_CAST") val exoDownload =
            download as ExoDownloadAdapter

        return withContext(Dispatchers.IO) {
            try {
                val licenseInfo = offlineLicenseHelper.getLicenseDurationRemainingSec(exoDownload.keySetID)
                val licenseInfoModel = LicenseInfo(
                    licenseInfo.first.toLong(),
                    licenseInfo.second.toLong(),
                )
                Result.Success(licenseInfoModel)
            } catch (exp: DrmSession.DrmSessionException) {
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 8389125,
                        errorMessage = "Failed to fetch License Info: $exp"
                    )
                )
            } finally {
                offlineLicenseHelper.release()
            }
        }
    }
}
