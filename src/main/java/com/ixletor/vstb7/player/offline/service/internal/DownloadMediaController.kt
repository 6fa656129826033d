/*
 * Manages offline media downloads on top of a shared Media3 download manager, reached through
 * DownloadServiceHelper and the DownloadService intents. Construction configures that manager,
 * registers a listener on it and loads the stored download index into an in-memory map on a
 * background coroutine. Until that load finishes, isInitialized is false and every call wrapped in
 * verifyInitialized throws. Enqueuing prepares a DownloadHelper, acquires a DRM license when the
 * stream carries DRM init data, selects tracks, adds the download and records its license expiry.
 * Media3 callbacks keep the map current and are forwarded to weakly held listeners, while per-URL
 * license expiry and remaining playback values live in two key-value stores that drive optional
 * expiry-purge tasks.
 */
package com.ixletor.vstb7.player.offline.service.internal

import android.annotation.SuppressLint
import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.offline.Download as ExoPlayerDownload
import androidx.media3.exoplayer.offline.DownloadManager as ExoPlayerDownloadManager
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadService as ExoDownloadService
import androidx.media3.exoplayer.scheduler.Requirements
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.internal.exo.drm.license.DefaultLicenseHandlerFactory
import com.ixletor.vstb7.player.internal.exo.drm.license.LicenseHandler
import com.ixletor.vstb7.player.internal.exo.drm.license.LicenseHandlerFactory
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.ExpiredDownloadTaskProcessor
import com.ixletor.vstb7.player.offline.internal.exo.downloadRequestTypeToMediaType
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.internal.exo.toLoggableDownloadState
import com.ixletor.vstb7.player.offline.legacy.toExoRequirement
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.player.offline.service.DownloadService
import com.ixletor.vstb7.player.offline.service.util.DownloadProgressReporter
import com.ixletor.vstb7.player.offline.service.util.DownloadServiceHelper
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import com.ixletor.vstb7.util.getApplicationContext
import com.ixletor.vstb7.util.toBase64
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Default implementation of [DownloadManager] that uses [DownloadService] owned by [DownloadServiceHelper].
 *
 * This being an internal API, this class should NOT be used by client applications directly.
 *
 * @param downloadLogger The logger to log Download related information
 * @param drmDelegate The DrmDelegate that is responsible for communicating with the DRM Backend lifecycle requests.
 */
@UnstableApi
internal class DownloadMediaController(
    platformContext: Any?,
    override val downloadLogger: Logger,
    override var drmDelegate: DRMDelegate,
    override var downloadProperties: DownloadProperties
) : DownloadManager, DownloadHelper.Callback {

    override suspend fun shutdown() {
        // The work runs in a launched coroutine, so this returns before the reporter is stopped
        // and the shared manager is released; any later manager call fails once release has run.
        coroutineScope.launch {

            // Stop Download Progress reporting
            downloadProgressReporter.stopProgressReporting()

            // Shut down the executor running the downloads.
            DownloadServiceHelper.downloadExecutor.shutdown()

            // Release the download manager. The download manager cannot be
            // used after calling this method
            DownloadServiceHelper.downloadManager.release()
        }
    }

    /**
     * Builds the full adapted list on every call and scans it linearly; it returns null when no
     * download has this id or when the list came back empty after a parsing failure.
     */
    @UnstableApi
    override fun getDownloadById(id: String): Download? = allDownloads.firstOrNull { it.id == id }

    @get:UnstableApi
    override val allDownloads: List<Download>
        get() {
            // Reads only the in-memory map, so before loadDownloads finishes it yields an empty
            // list rather than throwing.
            return try {
                // Each entry is wrapped in a fresh adapter whose expiration is read from the
                // expiry store, which gives 0 for a URL with no stored value.
                downloads.values.map { download ->
                    val exoDownload = ExoDownloadAdapter(download, downloadLogger)
                    exoDownload.expiration = retrieveLicenseExpiry(exoDownload.mediaURL)
                    exoDownload
                }
            } catch (jsonException: JSONException) {
                // One unparsable download discards the whole list, not just that entry.
                downloadLogger.error { "Download parsing failed: $jsonException. \nReturning empty list." }
                emptyList()
            }
        }

    @get:UnstableApi
    override val currentDownloads: List<Download>
        get() {
            return try {
                // Unlike allDownloads, this asks Media3 for its current downloads and is guarded,
                // so an IllegalStateException from verifyInitialized is not caught by the
                // JSONException handler.
                verifyInitialized {
                    DownloadServiceHelper.downloadManager.currentDownloads.map { download: ExoPlayerDownload ->
                        val releaseDownload = ExoDownloadAdapter(download, downloadLogger)
                        releaseDownload.expiration = retrieveLicenseExpiry(releaseDownload.mediaURL)
                        releaseDownload
                    }
                }
            } catch (jsonException: JSONException) {
                downloadLogger.error { "Download parsing failed: $jsonException. \nReturning empty list." }
                emptyList()
            }
        }

    @UnstableApi
    override suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error> {
        // verifyInitialized is inline, so the suspending withContext call inside its block is
        // allowed.
        return verifyInitialized {
            withContext(Dispatchers.IO) {
                try {
                    // Stored in the shared downloadHelper field so releaseDownloadHelper can
                    // release it later; an existing non-failed download for the same URI is
                    // removed first.
                    downloadHelper = createDownloadHelper(request)
                    try {
                        // Preparation must finish before the DRM check and track selection, both
                        // of which read the prepared helper's formats.
                        DownloadServiceHelper.prepareDownloadAsync(downloadHelper, downloadLogger)
                    } catch (ex: IOException) {
                        return@withContext Result.Failure(
                            Error(
                                8389135,
                                "Unable to initialize DownloadHelper to start a download: $ex",
                                ex
                            )
                        )
                    }

                    // Null means a clear stream; otherwise the key set ID returned by the license
                    // handler is passed to the download so playback can reuse the offline license.
                    val keySetID: ByteArray? = run {
                        // Acquire the license only if the format has DrmInitData
                        if (DownloadServiceHelper.getFirstFormatWithDrmInitData(downloadHelper) != null) {
                            val licenseResult = acquireLicense(request, downloadHelper)
                            if (licenseResult is Result.Failure) {
                                // A license failure aborts the enqueue before anything is added,
                                // so no download exists without its license.
                                return@withContext Result.Failure(licenseResult.value)
                            }
                            // The cast is safe because the Failure case has already returned.
                            val optKeySetID = (licenseResult as Result.Success).value
                            downloadLogger.info { "License acquired with keySetID: ${optKeySetID.toBase64()}" }
                            optKeySetID
                        } else {
                            null
                        }
                    }

                    // Requests of type OTHER skip both track selection and the onDownloadStarted
                    // callback.
                    if (request.mediaType != MediaType.OTHER) {
                        // Track selection and listener callbacks run on the main thread.
                        withContext(Dispatchers.Main) {
                            // The request's stream preferences pick the tracks to download.
                            selectTracksForRequest(request)
                            // Signal that the download will start asynchronously.
                            listeners.forEach {
                                it.get()?.onDownloadStarted(request)
                            }
                        }
                    }

                    // Added with the same helper and key set ID, after tracks were selected.
                    val download = DownloadServiceHelper.addDownloadAsync(
                        downloadHelper,
                        request,
                        keySetID
                    )
                    // The helper is released once the download is added, regardless of what the
                    // adapter step below does.
                    releaseDownloadHelper()

                    return@withContext try {
                        val exoDownload = ExoDownloadAdapter(download, downloadLogger)
                        // Queries license info to compute and persist the expiry, falling back to
                        // the request's own expiry values on failure.
                        updateDownloadExpiry(request, download, exoDownload)
                        Result.Success(exoDownload)
                    } catch (jsonException: JSONException) {
                        Result.Failure(
                            Error(8389121, "Download parsing failed: $jsonException", jsonException)
                        )
                    }
                } catch (exception: Exception) {
                    // Any exception not handled above, including failures from addDownloadAsync
                    // and track selection, becomes a Failure instead of escaping.
                    Result.Failure(Error(8389121, "Unable to Enqueue Download: $exception", exception))
                }
            }
        }
    }

    @UnstableApi
    @SuppressLint("MissingPermission")
    override suspend fun purgeDownload(download: Download) {

        // The expiry task is cancelled before the remove intent is sent, so no purge is scheduled
        // for a download being removed.
        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
        }

        verifyInitialized {
            // Removal is asynchronous: the map entry and stored expiry are cleared later in
            // onDownloadRemoved. The final false asks for no foreground start.
            ExoDownloadService.sendRemoveDownload(
                getApplicationContext(),
                DownloadService::class.java,
                download.id,
                false
            )
        }
    }

    @UnstableApi
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {
        // check throws IllegalStateException for any Download that is not the Media3 adapter.
        check(download is ExoDownloadAdapter){
            "The $download is not compatible with Exoplayer Media3 Download"
        }
        val exoPlayerDownload = download
        // The content type is inferred from the request's URI and MIME type, e.g. a .mpd URI maps
        // to DASH, and then mapped to the handler's MediaType.
        val type = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                exoPlayerDownload.download.request.uri,
                exoPlayerDownload.download.request.mimeType
            )
        )
        // A non-empty key set ID means the download was stored with a DRM license, so the Widevine
        // handler is used; otherwise the handler for unprotected content is used.
        return when (exoPlayerDownload.keySetID.isNotEmpty()) {
            true -> licenseHandlerFactory.createLicenseHandler(type, DRMScheme.WIDEVINE)
            false -> licenseHandlerFactory.createLicenseHandler(type, DRMScheme.NONE)
        }.purgeLicense(download)
    }

    @UnstableApi
    @Throws(JSONException::class)
    override suspend fun renewLicense(download: Download): Result<Unit, Error> {
        check(download is ExoDownloadAdapter){
            "The $download is not compatible with Exoplayer Media3 Download"
        }
        val exoPlayerDownload = download
        // Can renew license only on completed download
        if (download.state != DownloadState.COMPLETED) {
            // Thrown directly rather than returned as a Failure, so callers must handle the
            // exception.
            throw IllegalStateException("Can renew license only on completed downloads.")
        }

        // The metadata holds the app metadata and the current key set ID in Base64.
        val metadataMap = JSONObject()
        metadataMap.put("com.ixletor.vstb7.download.APP_METADATA", download.metadata)

        // Add the current key set ID
        if (exoPlayerDownload.keySetID.isNotEmpty()) {
            metadataMap.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", exoPlayerDownload.keySetID.toBase64())
        }

        // check the mediaType of download request and select license handler
        val mediaType = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                exoPlayerDownload.download.request.uri,
                exoPlayerDownload.download.request.mimeType
            )
        )
        // Same handler choice as in purgeLicense: Widevine when a key set ID is present, NONE
        // otherwise.
        val licenseHandler = if (exoPlayerDownload.keySetID.isNotEmpty()) {
            licenseHandlerFactory.createLicenseHandler(mediaType, DRMScheme.WIDEVINE)
        } else {
            licenseHandlerFactory.createLicenseHandler(mediaType, DRMScheme.NONE)
        }
        when (val result = licenseHandler.renewLicense(download)) {
            is Result.Success -> {
                // Update the renewed key set ID in the details
                metadataMap.put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", result.value.toBase64())

                // After a successful renewal the expiry is re-read from the store, any purge task
                // is rescheduled and listeners are notified, all off the main thread.
                withContext(Dispatchers.IO) {
                    invalidateDownloadExpiry(download)
                }

                return Result.Success(Unit)
            }
            is Result.Failure -> {
                // On failure the stored expiry and any scheduled purge task are left unchanged.
                return Result.Failure(result.value)
            }
        }
    }

    @UnstableApi
    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        // Unlike renewLicense, this is allowed for downloads in any state.
        check(download is ExoDownloadAdapter){
            "The $download is not compatible with Exoplayer Media3 Download"
        }
        val exoPlayerDownload = download
        // check the mediaType of download request and select license handler
        val mediaType = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                exoPlayerDownload.download.request.uri,
                exoPlayerDownload.download.request.mimeType
            )
        )
        val licenseHandler = if (exoPlayerDownload.keySetID.isNotEmpty()) {
            licenseHandlerFactory.createLicenseHandler(mediaType, DRMScheme.WIDEVINE)
        } else {
            licenseHandlerFactory.createLicenseHandler(mediaType, DRMScheme.NONE)
        }

        // Used by enqueueDownload's expiry update to get the remaining license and playback
        // durations.
        return licenseHandler.requestLicenseInfo(download)
    }

    @UnstableApi
    override fun pauseDownload(download: Download) {
        verifyInitialized {
            // Any non-zero stop reason makes Media3 stop this one download; resumeDownload clears
            // it to STOP_REASON_NONE.
            ExoDownloadService.sendSetStopReason(
                getApplicationContext(),
                DownloadService::class.java,
                download.id,
                CUSTOM_STOP_REASON,
                false
            )
        }
    }

    @UnstableApi
    override fun pauseDownloads() {
        verifyInitialized {
            // This global pause is separate from per-download stop reasons, so resumeDownloads
            // does not restart downloads stopped with pauseDownload.
            ExoDownloadService.sendPauseDownloads(
                getApplicationContext(),
                DownloadService::class.java,
                false
            )
        }
    }

    @UnstableApi
    override fun resumeDownload(download: Download) {
        verifyInitialized {
            // The intent is sent from a background coroutine, so this returns before the stop
            // reason is cleared.
            coroutineScope.launch(Dispatchers.IO) {
                // Clear the stop reason set when the download was paused
                ExoDownloadService.sendSetStopReason(
                    getApplicationContext(),
                    DownloadService::class.java,
                    download.id,
                    ExoPlayerDownload.STOP_REASON_NONE,
                    false
                )
            }
        }
    }

    @UnstableApi
    override fun resumeDownloads() {
        verifyInitialized {
            // Lifts only the global pause; downloads with a non-zero stop reason stay stopped.
            ExoDownloadService.sendResumeDownloads(
                getApplicationContext(),
                DownloadService::class.java,
                false
            )
        }
    }

    /**
     * Both the local index load and Media3's own restore must have finished.
     */
    override val isInitialized: Boolean
        get() = allDownloadsLoaded && DownloadServiceHelper.downloadManager.isInitialized

    /**
     * Keyed by download URL; a later call for the same URL overwrites the earlier value.
     */
    override fun storeLicenseExpiry(downloadURL: String, downloadExpiryMs: Long) {
        rentalsLicenseExpiryDataStore.putLong(downloadURL, downloadExpiryMs)
    }

    /**
     * Returns 0 when nothing is stored for the URL, which callers treat as the expiration value.
     */
    override fun retrieveLicenseExpiry(downloadURL: String): Long = rentalsLicenseExpiryDataStore.getLong(downloadURL, 0L)

    override fun retrievePlaybackRemaining(downloadURL: String): Long = rentalsPlaybackRemainingDataStore.getLong(downloadURL, 0L)

    @SuppressLint("MissingPermission")
    override fun updateDownloadsAutoPurgeOnExpiry(autoPurgeOnExpiry: Boolean) {
        // Does nothing when the value is unchanged, so repeated calls do not reschedule or cancel
        // tasks.
        if (this.downloadsAutoPurgeOnExpiry != autoPurgeOnExpiry) {
            if (autoPurgeOnExpiry) {
                // The flag is set before the processor runs because the processor receives this
                // controller and may read its state.
                this.downloadsAutoPurgeOnExpiry = autoPurgeOnExpiry
                ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(appContext, this, downloadLogger)
            } else {
                this.downloadsAutoPurgeOnExpiry = autoPurgeOnExpiry
                // Cancels the pending expiry tasks for all downloads; stored expiry values are
                // kept.
                ExpiredDownloadTaskProcessor.cancelAllExpiryTasks(appContext, this, downloadLogger)
                downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Disabling downloads expiry processing" }
            }
        }
    }

    @UnstableApi
    @SuppressLint("MissingPermission")
    override fun invalidateDownloadExpiry(download: Download) {
        // Refreshes the download's expiration from the store; it does not compute a new value.
        updateDownloadExpiry(download)

        // Check if auto download purge is enabled.
        // If yes cancel the worker task and schedule a new one with updated expiry.
        // In any case, notify to update the download expiry.
        if (downloadsAutoPurgeOnExpiry) {
            // Cancelling before scheduling replaces the old task, so a download never has a task
            // for both the old and the new expiry.
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
            ExpiredDownloadTaskProcessor.scheduleExpiryTask(appContext, download, downloadLogger)
        }
        listeners.forEach { it.get()?.onDownloadExpiryChanged(download) }
    }

    @UnstableApi
    override fun addListener(listener: DownloadManager.Listener) {
        // Held weakly, so a listener that is no longer referenced elsewhere stops receiving
        // callbacks without being removed.
        listeners.add(WeakReference(listener))
    }

    @UnstableApi
    override fun removeListener(listener: DownloadManager.Listener) {
        // Collects matches first and removes them afterwards; cleared references are pruned along
        // with the given listener.
        val listenerList: MutableList<WeakReference<DownloadManager.Listener>> = mutableListOf<WeakReference<DownloadManager.Listener>>()
        for (weakRef in listeners) {
            // Identity comes from the listener's equals, so an equal listener added twice via
            // separate WeakReferences is removed in both entries.
            if (weakRef.get() == null || weakRef.get() == listener) {
                listenerList.add(weakRef)
            }
        }
        listeners.removeAll(listenerList.toSet())
    }

    /**
     * Only logs; the outcome of preparation is handled by
     * DownloadServiceHelper.prepareDownloadAsync.
     */
    override fun onPrepared(helper: DownloadHelper, tracksInfoAvailable: Boolean) {
        downloadLogger.trace { "DownloadHelper prepared." }
    }

    override fun onPrepareError(helper: DownloadHelper, e: IOException) {
        downloadLogger.trace { "DownloadHelper prepare error: $e" }
    }

    /**
     * Updates the in-memory download and notifies the listeners of its new state.
     */
    internal fun onDownloadProgressChanged(download: ExoPlayerDownload) {
        // Overwrites the entry for this URI so allDownloads reflects the latest progress even
        // without a state change.
        downloads[download.request.uri] = download
        try {
            val exoDownload = ExoDownloadAdapter(download, downloadLogger)
            // A download that fails to parse is logged and no listener is notified.
            listeners.forEach {
                downloadLogger.trace { "Download progress has changed" }
                it.get()?.onDownloadStateChanged(exoDownload)
            }
        } catch (jsonException: JSONException) {
            downloadLogger.error { "Download parsing failed: $jsonException" }
        }
    }

    /**
     * Created during construction with the delegate held at that time; assigning drmDelegate later
     * does not change the delegate this factory was given.
     */
    internal val licenseHandlerFactory: LicenseHandlerFactory = DefaultLicenseHandlerFactory(drmDelegate, downloadLogger)

    /**
     * Stores Media3 Downloads in memory by its download request's URI,
     * to be able to give a list of all [Download]s synchronously.
     */
    internal val downloads: ConcurrentMap<Uri, ExoPlayerDownload> = ConcurrentHashMap()

    /**
     * Whether the downloads in local storage have been loaded into [downloads].
     */
    internal var allDownloadsLoaded = false

    /**
     * CopyOnWriteArraySet lets listeners be added or removed while callbacks iterate over a
     * snapshot.
     */
    private var listeners: CopyOnWriteArraySet<WeakReference<DownloadManager.Listener>> = CopyOnWriteArraySet()

    /**
     * Tracks Download progress for all active downloads
     * and notifies as states change to any registered listeners.
     */
    private val downloadProgressReporter = DownloadProgressReporter(this, downloadLogger)

    /**
     * Scope for running background download work.
     */
    internal val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Assigned in init, which runs after the property initializers above because it is placed
     * later in the class.
     */
    internal val appContext: Application
    /**
     * Maps a download URL to its license expiry in epoch milliseconds.
     */
    private val rentalsLicenseExpiryDataStore: KeyValueStore
    /**
     * Maps a download URL to the remaining playback value taken from license info or the request.
     */
    private val rentalsPlaybackRemainingDataStore: KeyValueStore
    /**
     * Starts from downloadProperties and afterwards changes only through
     * updateDownloadsAutoPurgeOnExpiry.
     */
    internal var downloadsAutoPurgeOnExpiry: Boolean
    /**
     * Replaced by each enqueue; releaseDownloadHelper checks isInitialized so it is safe to call
     * before the first enqueue.
     */
    internal lateinit var downloadHelper: DownloadHelper
    /**
     * Media3's persistent index, read once by loadDownloads to fill the in-memory map.
     */
    internal var downloadIndex: DownloadIndex

    /**
     * CUSTOM_STOP_REASON only needs to be non-zero, since STOP_REASON_NONE is zero; the two store
     * names select separate key-value stores.
     */
    companion object {
        const val DUAL_LICENSE_EXPIRY_FLOW_TAG = "DUAL LICENSE EXPIRY: "
        private const val CUSTOM_STOP_REASON = 1
        private const val RENTALS_LICENSE_EXPIRY_STORE = "rentalsLicenseExpiry"
        private const val RENTALS_PLAYBACK_REMAINING_STORE = "rentalsPlaybackRemaining"
    }

    /**
     * Listener for the events of the Media3 download manager.
     */
    @UnstableApi
    @SuppressLint("MissingPermission")
    inner class DownloadManagerListener : ExoPlayerDownloadManager.Listener {

        /**
         * Fired by Media3 on each state change; the DOWNLOADING state is not stored here, since
         * progress updates arrive through onDownloadProgressChanged.
         */
        override fun onDownloadChanged(downloadManager: ExoPlayerDownloadManager, download: ExoPlayerDownload, finalException: Exception?) {

            downloadLogger.warn { "Download state changed: ${download.state.toLoggableDownloadState()}" }

            when (download.state) {
                ExoPlayerDownload.STATE_DOWNLOADING -> {
                    // Start the reporter thread, in case if it isn't already
                    downloadLogger.trace { "Download queued...starting download progress reporting thread" }
                    // Starting an already running reporter is expected, as this fires for every
                    // download that enters DOWNLOADING.
                    downloadProgressReporter.startProgressReporting()
                }
                ExoPlayerDownload.STATE_QUEUED,
                ExoPlayerDownload.STATE_STOPPED,
                ExoPlayerDownload.STATE_COMPLETED,
                ExoPlayerDownload.STATE_FAILED,
                ExoPlayerDownload.STATE_REMOVING -> {
                    // finalException is non-null only when the change came from a failure; it is
                    // logged but the state is still stored and forwarded.
                    finalException?.let {
                        downloadLogger.warn { "Download failed: ${Log.getStackTraceString(it)}" }
                    }

                    // Update the downloads with latest value from callback.
                    downloads[download.request.uri] = download

                    try {
                        val exoDownload = ExoDownloadAdapter(download, downloadLogger)
                        // Only completed downloads get an expiration and, if auto-purge is on, a
                        // scheduled purge task.
                        if (download.state == ExoPlayerDownload.STATE_COMPLETED){
                            exoDownload.expiration = retrieveLicenseExpiry(exoDownload.mediaURL)

                            if (downloadsAutoPurgeOnExpiry) {
                                ExpiredDownloadTaskProcessor.scheduleExpiryTask(appContext, exoDownload, downloadLogger)
                            }
                        }

                        // Iterates over a copied list, so listeners that add or remove themselves
                        // during the callback do not affect this round.
                        listeners.toList().forEach { it.get()?.onDownloadStateChanged(exoDownload) }
                    } catch (jsonException: JSONException) {
                        downloadLogger.error { "Download parsing failed: $jsonException" }
                    }
                }
                else -> {
                }
            }
        }

        /**
         * Runs after Media3 has deleted the download, including removals triggered by
         * purgeDownload or by enqueueing the same URI again.
         */
        override fun onDownloadRemoved(downloadManager: ExoPlayerDownloadManager, download: ExoPlayerDownload) {
            // Update the downloads with latest value from callback.
            downloads.remove(download.request.uri)
            try {
                val exoDownload = ExoDownloadAdapter(download, downloadLogger)
                // Clears the stored expiry so a later download of the same URL does not inherit
                // it.
                deleteLicenseExpiry(exoDownload.mediaURL)

                // Because a download has been removed, clear the expiration
                exoDownload.expiration = 0

                // Each listener receives the state change before the removal callback, both with
                // expiration 0.
                listeners.forEach {
                    it.get()?.onDownloadStateChanged(exoDownload)
                    it.get()?.onDownloadRemoved(exoDownload)
                }
            } catch (jsonException: JSONException) {
                downloadLogger.error { "Download parsing failed: $jsonException" }
            }
        }

        /**
         * Track global download pause
         */
        override fun onDownloadsPausedChanged(downloadManager: ExoPlayerDownloadManager, downloadsPaused: Boolean) {
            downloadLogger.trace { "Downloads are paused: $downloadsPaused" }
            // The local value shadows the controller's downloads map and holds Media3's current
            // downloads only.
            val downloads = downloadManager.currentDownloads
            // If there are no Downloads, don't try to evaluate if we need to start the reporter thread
            if (downloads.isNotEmpty()) {
                // Start or stop the reporter thread accordingly, based on if
                // Downloads are being paused or resumed
                if (downloadsPaused) {
                    // Pausing stops the reporter; resuming restarts it, but only when there is a
                    // download to report on.
                    downloadProgressReporter.stopProgressReporting()
                } else {
                    downloadProgressReporter.startProgressReporting()
                }
            }
        }

        override fun onIdle(downloadManager: ExoPlayerDownloadManager) {
            downloadLogger.trace { "No active download left" }

            // If there are no Downloads, don't try to evaluate if we need to stop the reporter thread
            val downloads = downloadManager.currentDownloads
            // The reporter is stopped only if Media3 still lists downloads, as in
            // onDownloadsPausedChanged.
            if (downloads.isNotEmpty()) {
                downloadProgressReporter.stopProgressReporting()
            }
        }

        // DownloadManager is initialized.
        override fun onInitialized(downloadManager: ExoPlayerDownloadManager) {
            // Only logs; readiness is checked through downloadManager.isInitialized in
            // isInitialized.
            downloadLogger.trace { "All downloads have been restored." }
        }

        override fun onRequirementsStateChanged(
            downloadManager: ExoPlayerDownloadManager,
            requirements: Requirements,
            notMetRequirements: Int
        ) {
            downloadLogger.warn { "Download requirements have changed - Not Met Requirements: $notMetRequirements" }
        }

        override fun onWaitingForRequirementsChanged(downloadManager: ExoPlayerDownloadManager, waitingForRequirements: Boolean) {
            // Listeners get only the notification, not the waitingForRequirements flag, so they
            // must query state themselves.
            listeners.forEach { it.get()?.onWaitingForRequirementsChanged() }
        }
    }

    private inline fun <R> verifyInitialized(block: () -> R): R {
        // Throws IllegalStateException until loadDownloads has finished and Media3 reports itself
        // initialized.
        check(isInitialized) { "DownloadManager is not Initialized" }
        return block()
    }

    @UnstableApi
    private suspend fun acquireLicense(request: DownloadRequest, downloadHelper: DownloadHelper): Result<ByteArray, Error> {
        // The handler is chosen from the request's own media type and DRM scheme, not inferred
        // from the URI as in the purge and renew paths.
        return withContext(Dispatchers.IO) {
            // check the mediaType of download request and select license handler
            val licenseHandler: LicenseHandler =
                licenseHandlerFactory.createLicenseHandler(request.mediaType, request.drmScheme)
            try {
                // download the license
                Result.Success(licenseHandler.downloadLicense(request, downloadHelper))
            } catch (exception: IOException) {
                downloadLogger.trace { "License acquisition failure: $exception" }
                Result.Failure(
                    Error(
                        8389125,
                        "Unable to obtain License for the Download Candidate",
                        exception
                    )
                )
            }
        }
    }

    @UnstableApi
    private suspend fun createDownloadHelper(request: DownloadRequest): DownloadHelper {
        // MediaItem.fromUri always sets a local configuration, so the checkNotNull holds, and its
        // URI is the key used in the downloads map.
        val mediaItem = MediaItem.fromUri(Uri.parse(request.mediaURL))
        val mediaItemUri = checkNotNull(mediaItem.localConfiguration).uri
        // A previous download for the same URI is removed unless it failed, in which case only the
        // previous helper is released.
        downloads[mediaItemUri]?.let { download ->
            if (download.state != ExoPlayerDownload.STATE_FAILED) {
                // Try to remove the existing download.
                ExoDownloadService.sendRemoveDownload(
                    getApplicationContext(),
                    DownloadService::class.java,
                    download.request.id,
                    false
                )
            } else {
                // release and clear the existing
                releaseDownloadHelper()
            }
        }
        // The helper is built for the new media item whatever the outcome above; the removal
        // intent is asynchronous.
        return DownloadServiceHelper.downloadHelperFor(mediaItem)
    }

    /**
     * Release [downloadHelper].
     */
    @UnstableApi
    private suspend fun releaseDownloadHelper() {
        // The lateinit guard avoids UninitializedPropertyAccessException when no enqueue has
        // happened yet.
        if (::downloadHelper.isInitialized) {
            // Release runs on the main thread.
            withContext(Dispatchers.Main) {
                downloadHelper.release()
            }
        }
    }

    @UnstableApi
    internal fun selectTracks(downloadRequest: DownloadRequest, downloadHelper: DownloadHelper) {
        // Tracks are logged before selection, so the log shows every option that the preferences
        // choose from.
        DownloadServiceHelper.logTracksInfo(downloadHelper, downloadLogger)
        DownloadServiceHelper.selectDownloadMediaTracks(
            downloadRequest.downloadStreamPreference.preferredVideoVariant,
            downloadRequest.downloadStreamPreference.preferredAudioVariants,
            downloadRequest.downloadStreamPreference.preferredTextVariants,
            downloadHelper
        )
    }

    private fun updateDownloadExpiry(download: Download) {
        // A URL with no stored expiry yields 0, which is assigned as is.
        val expiration = retrieveLicenseExpiry(download.mediaURL)
        download.expiration = expiration

        downloadLogger.info {
            "$DUAL_LICENSE_EXPIRY_FLOW_TAG Updated license expiry ${epochTimeToIso8601UTCDate(expiration)}"
        }
    }

    private suspend fun updateDownloadExpiry(
        downloadRequest: DownloadRequest,
        exoDownload: ExoPlayerDownload,
        download: Download
    ) {
        // The expiry from content authorization is only logged here; it is used only if the
        // license info request fails.
        val initialExpiry = downloadRequest.expiration
        downloadLogger.info {
            "$DUAL_LICENSE_EXPIRY_FLOW_TAG License expiry returned by content authorization: ${epochTimeToIso8601UTCDate(initialExpiry)}"
        }

        // The request URI string is the store key used here.
        val uniqueDownloadId = exoDownload.request.uri.toString()

        when (val licenseInfoResult = requestLicenseInfo(download)) {
            is Result.Success -> {
                val licenseInfo = licenseInfoResult.value
                val downloadStartTime = exoDownload.startTimeMs
                downloadLogger.trace {"$DUAL_LICENSE_EXPIRY_FLOW_TAG Download start time: ${epochTimeToIso8601UTCDate(downloadStartTime)}"}
                downloadLogger.trace {"$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining license duration (sec): ${licenseInfo.remainingLicenseDurationInSec}"}
                downloadLogger.trace {"$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining playback duration (sec): ${licenseInfo.remainingPlaybackDurationInSec}"}

                // Example: a start time of 1,000,000 ms and 3,600 s remaining give 1,000,000 +
                // 3,600,000 = 4,600,000 ms.
                val licenseExpiry = downloadStartTime + TimeUnit.SECONDS.toMillis(licenseInfo.remainingLicenseDurationInSec)
                downloadLogger.trace {"$DUAL_LICENSE_EXPIRY_FLOW_TAG License expiry returned by license info request: ${epochTimeToIso8601UTCDate(licenseExpiry)}"}

                // Both values are persisted before the adapter is updated, so later lookups by the
                // same key see them.
                storeLicenseExpiry(uniqueDownloadId, licenseExpiry)
                storePlaybackRemaining(uniqueDownloadId, licenseInfo.remainingPlaybackDurationInSec)
                download.expiration = licenseExpiry
            }

            is Result.Failure -> {
                // Without license info, the request's expiration and playbackExpiryDuration are
                // stored as given.
                storeLicenseExpiry(uniqueDownloadId, downloadRequest.expiration)
                storePlaybackRemaining(uniqueDownloadId, downloadRequest.playbackExpiryDuration)
                download.expiration = downloadRequest.expiration
                downloadLogger.error {"$DUAL_LICENSE_EXPIRY_FLOW_TAG Error during license info fetch: ${licenseInfoResult.value}"}
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun loadDownloads() {
        // Reading the index is disk I/O, so it runs in the background scope and the constructor
        // returns without waiting.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val downloadList = ArrayList<ExoPlayerDownload>()
                // use closes the cursor even if iteration throws.
                downloadIndex.getDownloads().use { loadedDownloads ->
                    while (loadedDownloads.moveToNext()) {
                        val download = loadedDownloads.download
                        downloadList.add(download)
                    }
                }

                // The map is filled and the flag set together on the main thread, so isInitialized
                // never reports true while the map is only partly filled.
                withContext(Dispatchers.Main) {
                    // Keep the restored downloads in memory and mark them as loaded
                    downloadList.forEach { downloads[it.request.uri] = it }
                    allDownloadsLoaded = true
                }
            } catch (ioe: IOException) {
                // On failure allDownloadsLoaded stays false, so every guarded call keeps throwing.
                downloadLogger.warn { "Failed to query downloads ${Log.getStackTraceString(ioe)}" }
            }
        }
    }

    /**
     * Keyed by the same URL string as the expiry store, so both values for a download can be
     * looked up together.
     */
    internal fun storePlaybackRemaining(downloadURL: String, playbackRemaining : Long ) {
        rentalsPlaybackRemainingDataStore.putLong(downloadURL, playbackRemaining)
    }

    internal fun deletePlaybackRemaining(downloadURL: String) {
        rentalsPlaybackRemainingDataStore.remove(downloadURL)
    }

    /**
     * Used when Media3 reports a removal; the remaining-playback entry is deleted only through
     * deletePlaybackRemaining.
     */
    internal fun deleteLicenseExpiry(downloadURL: String) {
        rentalsLicenseExpiryDataStore.remove(downloadURL)
    }

    init {
        // platformContext must be an Application; any other value, including null, makes the cast
        // throw.
        appContext = platformContext as Application
        rentalsLicenseExpiryDataStore = AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_LICENSE_EXPIRY_STORE)
        rentalsPlaybackRemainingDataStore = AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_PLAYBACK_REMAINING_STORE)
        // Auto-purge starts from the configured properties.
        downloadsAutoPurgeOnExpiry = downloadProperties.downloadsAutoPurgeOnExpiry
        // Initialize the downloader.
        DownloadServiceHelper.downloadProperties = downloadProperties

        // The properties are handed to DownloadServiceHelper before its download manager is first
        // accessed here.
        downloadIndex = DownloadServiceHelper.downloadManager.downloadIndex
        // Set the maximum number of parallel downloads
        DownloadServiceHelper.downloadManager.maxParallelDownloads = downloadProperties.maxParallelDownloads
        // Set the minimum retry count for failed downloads
        DownloadServiceHelper.downloadManager.minRetryCount = downloadProperties.minRetryCount

        // Set the requirements to start the Download.
        val requirements = downloadProperties.requirements.map { it.toExoRequirement() }
            .reduceOrNull { acc, requirement -> acc or requirement } ?: downloadProperties.requirements.first().toExoRequirement()
        DownloadServiceHelper.downloadManager.requirements = Requirements(requirements)
        // add Listener to the DownloadManager
        DownloadServiceHelper.downloadManager.addListener(DownloadManagerListener())

        // The listener is registered before loading starts, so Media3 callbacks that arrive during
        // the load update the same map.
        loadDownloads()
    }
}
