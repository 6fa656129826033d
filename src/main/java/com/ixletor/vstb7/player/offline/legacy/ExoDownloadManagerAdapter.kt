/*
 * Adapts the media3 download manager to the app's own DownloadManager interface. It builds the
 * cache-backed downloader, keeps an in-memory map of media3 downloads keyed by request id, and
 * turns media3 change, progress and removal events into ExoDownloadAdapter objects for weakly held
 * listeners. Enqueueing runs content preparation, the license fetch, stream selection on the main
 * thread, and then addDownload, which suspends until media3 reports the new download. License
 * expiry and remaining playback time live in two key-value stores keyed by media URL, and they
 * feed each adapter's expiration. Callers must wait for isInitialized before enqueueing, pausing
 * or resuming.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.annotation.SuppressLint
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.Download as ExoDownload
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.exoplayer.offline.DownloadIndex
import androidx.media3.exoplayer.offline.DownloadManager as ExoDownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.ExpiredDownloadTaskProcessor
import com.ixletor.vstb7.player.offline.legacy.license.DefaultDownloadLicenseHandlerFactory
import com.ixletor.vstb7.player.offline.legacy.license.DownloadLicenseHandlerFactory
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import com.ixletor.vstb7.util.toBase64
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself as a listener on the media3 manager it creates in init, so the override
 * callbacks below receive that manager's events; platformContext must be an Application or
 * construction fails at the appContext cast.
 */
@UnstableApi
@Instrumented
internal class ExoDownloadManagerAdapter(
    private val platformContext: Any?,
    override val downloadLogger: Logger,
    override var drmDelegate: DRMDelegate,
    override var downloadProperties: DownloadProperties
) : ExoDownloadListenerCompat(downloadLogger), DownloadManager, ExoDownloadManager.Listener {

    internal val appContext = platformContext as Application

    /**
     * Becomes true only after loadDownloads publishes the stored downloads on the main thread; if
     * the index query throws, it stays false and isInitialized never turns true.
     */
    internal var allDownloadsLoaded = false
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later map
     * updates and pause or resume calls still run.
     */
    internal val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Map for storing in-progress download helpers corresponding to the download requests
    internal val preparedDownloadHelpers: MutableMap<String, DownloadHelper> = ArrayMap<String, DownloadHelper>()

    /**
     * Mirror of media3's downloads keyed by request id; it is only written inside Dispatchers.Main
     * blocks (loadDownloads and updateDownload).
     */
    internal val exoDownloads = ArrayMap<String, ExoDownload>()

    private var exoProgressUpdater:ExoDownloadProgressUpdater = ExoDownloadProgressUpdater(this)

    /**
     * Listeners are held weakly, so an unreferenced listener can be collected without calling
     * removeListener; every notify loop skips cleared references through get() returning null.
     */
    private val listeners = CopyOnWriteArraySet<WeakReference<DownloadManager.Listener>>()

    internal val licenseHandlerFactory:DownloadLicenseHandlerFactory =
            DefaultDownloadLicenseHandlerFactory(drmDelegate, downloadLogger)

    /**
     * Thread pool handed to the downloader factory, sized by maxDownloadTasks;
     * maxParallelDownloads is set on the manager separately in init.
     */
    private val downloadExecutor = Executors.newFixedThreadPool(downloadProperties.maxDownloadTasks)

    /**
     * Both stores are keyed by the download's media URL; retrieve methods return 0 when no value
     * was stored.
     */
    private val rentalsLicenseExpiryDataStore =
        AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_LICENSE_EXPIRY_STORE)

    private val rentalsPlaybackRemainingDataStore =
        AndroidKeyValueStore.keyValueStoreFor(platformContext, RENTALS_PLAYBACK_REMAINING_STORE)

    internal var downloadsAutoPurgeOnExpiry = downloadProperties.downloadsAutoPurgeOnExpiry

    /**
     * Conflated channel, so it buffers at most the latest Boolean sent.
     */
    internal val downloadEnqueuContinuation: Channel<Boolean> = Channel(Channel.CONFLATED)

    companion object {
        // Upper bound on waiting for the main thread to finish chooseStreams during
        // enqueueDownload.
        private const val STREAMS_SELECTION_TIMEOUT_MS = 5_000L
        internal const val DUAL_LICENSE_EXPIRY_FLOW_TAG = "DUAL LICENSE EXPIRY: "
        private const val RENTALS_LICENSE_EXPIRY_STORE = "rentalsLicenseExpiry"
        private const val RENTALS_PLAYBACK_REMAINING_STORE = "rentalsPlaybackRemaining"
    }

    //=================  DownloadHelper ================

    internal val renderersFactory: RenderersFactory =
        DefaultRenderersFactory(appContext).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

    internal val downloadDataSourceFactory: DataSource.Factory
    internal val exoDownloadManager :ExoDownloadManager
    internal val downloadIndex: DownloadIndex

    init {

        // Create the download manager and infrastructure
        val downloadIndex = DefaultDownloadIndex(databaseProvider(appContext))
        // Wraps the shared download cache; the result is cast to CacheDataSource.Factory because
        // DefaultDownloaderFactory needs that type.
        downloadDataSourceFactory = buildDataSourceFactory(
            appContext,
            DownloadUtil.downloadCache
        ) as CacheDataSource.Factory
        val downloaderFactory = DefaultDownloaderFactory(downloadDataSourceFactory as CacheDataSource.Factory, downloadExecutor)
        exoDownloadManager = ExoDownloadManager(appContext, downloadIndex, downloaderFactory)
        exoDownloadManager.apply {
            maxParallelDownloads = downloadProperties.maxParallelDownloads
            minRetryCount = downloadProperties.minRetryCount

            // Requirement flags are combined with bitwise OR, seeded with the first entry, e.g.
            // two requirements mapping to 1 and 2 give 1 or 1 or 2 = 3; first() throws if the
            // requirements list is empty.
            requirements = Requirements(
                downloadProperties.requirements
                    .fold(downloadProperties.requirements.first().toExoRequirement()) { acc, downloadRequirements ->
                        acc or downloadRequirements.toExoRequirement()
                    })
            addListener(this@ExoDownloadManagerAdapter)
        }
        // The field is taken from the manager, not from the local DefaultDownloadIndex built
        // above.
        this.downloadIndex = exoDownloadManager.downloadIndex
        // Started last so the manager, its listener and downloadIndex already exist when the
        // background query runs.
        loadDownloads()
    }

    @SuppressLint("MissingPermission")
    private fun loadDownloads() {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val downloads = ArrayList<ExoDownload>()
                // The cursor is closed by use even if reading throws; entries whose download is
                // null are skipped.
                downloadIndex.getDownloads().use { cursor ->
                    while (cursor.moveToNext()) {
                        cursor.download?.let { downloads.add(it) }
                    }
                }
                // Publish the stored downloads on the main thread
                withContext(Dispatchers.Main) {
                    // Filling the map and setting the flag in one main-thread block means
                    // isInitialized never sees the flag before the map is populated.
                    downloads.forEach { exoDownloads[it.request.id] = it }
                    allDownloadsLoaded = true
                }
            } catch (exception: IOException) {
                downloadLogger.warn { "Failed to query downloads " + Log.getStackTraceString(exception) }
            }
        }
    }

    private fun startDownloadProgressUpdate() {
        exoProgressUpdater.start()
    }

    private fun stopDownloadProgressUpdate() {
        exoProgressUpdater.stop()
    }

    // Keeps the in-memory download map in sync, on the main thread
    private fun updateDownload(download: ExoDownload, isRemoval: Boolean = false) {
        // Each change is posted to the main thread rather than applied at once, so callers on any
        // thread never mutate exoDownloads concurrently with loadDownloads.
        coroutineScope.launch(Dispatchers.Main) {
            if (isRemoval) {
                exoDownloads.remove(download.request.id)
            } else {
                exoDownloads[download.request.id] = download
            }
        }
    }

    //======================================================

    override fun addListener(listener: DownloadManager.Listener) {
        // Adding the same listener twice stores two distinct WeakReference objects, so it is
        // notified twice; removeListener drops both.
        listeners.add(WeakReference(listener))
    }

    internal fun deleteLicenseExpiry(downloadURL: String) {
        rentalsLicenseExpiryDataStore.remove(downloadURL)
    }

    internal fun deletePlaybackRemaining(downloadURL: String) {
        rentalsPlaybackRemainingDataStore.remove(downloadURL)
    }

    /**
     * Throws at once if not initialized; every other failure inside the IO block becomes a
     * Result.Failure, with 8389122 used only when stream selection does not finish.
     */
    override suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error> {
        if (!isInitialized) throw IllegalStateException("DownloadManager Not Initialized")

        val apiResult: Result<Download, Error> = withContext(Dispatchers.IO) {
            try {

                val downloadHelper =
                    prepareContent(appContext, request)

                // A license Failure ends enqueueing before any stream selection or media3 request;
                // on Success the keyset id bytes are used below.
                val keytSetIdResult =
                    downloadLicense(request, downloadHelper)

                if (keytSetIdResult is Result.Failure) {
                    return@withContext Result.Failure(keytSetIdResult.value)
                }

                val keySetID = (keytSetIdResult as Result.Success).value

                downloadLogger.info {
                    "keySetID " + keySetID.toBase64()
                }

                // Stream selection is skipped for MediaType.OTHER, which counts as already
                // selected.
                val streamsSelected = if (request.mediaType != MediaType.OTHER) {

                    val handler = Handler(Looper.getMainLooper())
                    // chooseStreams must run on the main looper, so it is called directly when
                    // already there and posted otherwise.
                    if (handler.looper == Looper.myLooper()) {
                        chooseStreams(
                            appContext,
                            request,
                            downloadHelper
                        )
                        true
                    } else {

                        val streamsSelection = CompletableDeferred<Boolean>()
                        handler.post {
                            chooseStreams(
                                appContext,
                                request,
                                downloadHelper
                            )
                            streamsSelection.complete(true)
                        }

                        // If the posted block has not completed within 5000 ms, withTimeoutOrNull
                        // returns null, streamsSelected becomes false and the request fails
                        // without adding a download.
                        val streamSelectAttempted = withTimeoutOrNull(STREAMS_SELECTION_TIMEOUT_MS) {
                            streamsSelection.await()
                        }

                        streamSelectAttempted == true

                    }

                } else {

                    true
                }

                if (streamsSelected) {
                    val download: ExoDownload = addDownload(request, downloadHelper, keySetID)
                    // The helper is disposed only after addDownload returns, because addDownload
                    // builds the media3 request from it.
                    disposeContent(request)
                    updateDownload(download)
                    try {
                        val enqueuedDownload = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(download, downloadLogger)
                        // Runs the license-info request and stores the resulting expiry before the
                        // adapter is returned, so the caller receives an adapter with expiration
                        // set.
                        updateDownloadExpiry(request, download, enqueuedDownload)
                        Result.Success(enqueuedDownload)
                    } catch (exception: JSONException) {
                        Result.Failure(ErrorUtils.Error(8389121,
                            "Download parsing failed", exception))
                    }
                } else {
                    Result.Failure(ErrorUtils.Error(8389122,
                        "Unable to Enqueue Download"))
                }
            } catch (exception: Exception) {
                // Also catches anything thrown by prepareContent, downloadLicense or addDownload
                // and reports it as a Failure instead of throwing to the caller.
                Result.Failure(ErrorUtils.Error(8389121,
                    "Unable to Enqueue Download", exception))
            }

        }
                return apiResult

    }

    /**
     * Suspends until media3 reports the first change for this request id, then returns that media3
     * Download.
     */
    private suspend fun addDownload(request: DownloadRequest, downloadHelper: DownloadHelper, keySetID: ByteArray): ExoDownload {

        return suspendCoroutine{ continuation->
            val customMetadata = JSONObject().apply {

                put("com.ixletor.vstb7.download.APP_METADATA", request.metadata)

                // The keyset id is written as Base64 only when non-empty, so unprotected content
                // has no keyset entry in the metadata.
                if (keySetID.isNotEmpty()) {
                    put("com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID", keySetID.toBase64())
                }

                put("com.ixletor.vstb7.downlaod.APP_EXPIRATION", request.expiration)

            }.toString()

            // Resumes the caller once the manager reports the added download
            val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger), ExoDownloadManager.Listener {
                override fun onDownloadChanged(
                    downloadManager: ExoDownloadManager,
                    download: ExoDownload,
                    finalException: java.lang.Exception?
                ) {
                    // The manager reports changes for every download, so only the event matching
                    // this request id resumes the continuation, and the listener removes itself to
                    // resume exactly once.
                    if (download.request.id == request.id) {
                        downloadManager.removeListener(this)
                        continuation.resume(download)
                    }
                }
            }

            // The listener is registered before addDownload so the change event triggered by
            // adding cannot be missed.
            exoDownloadManager.addListener(oneTimeListener)

            val exoRequest = downloadHelper.getDownloadRequest(
                request.id,
                customMetadata.toByteArray()
            )

            exoDownloadManager.addDownload(exoRequest)

        }
    }

    /**
     * Rebuilds adapters from the in-memory map on each access; a JSONException from any one entry
     * makes the whole result an empty list.
     */
    override val allDownloads: List<Download> get() {
        val downloads: MutableList<Download> = kotlin.collections.ArrayList()
        try {
            val options = kotlin.collections.LinkedHashMap<String, ExoDownload>()

            // Entries are copied into a LinkedHashMap first, skipping null values, so the adapters
            // are built from that copy instead of the live map.
            for ((key, value) in exoDownloads) {
                if (value != null) {
                    options[key] = value
                }
            }

            val values =  options.values
            for (download in values) {
                val offlineDownload  = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(download, downloadLogger)
                // Expiration comes from the license-expiry store, 0 when nothing was stored for
                // that URL.
                offlineDownload.expiration = retrieveLicenseExpiry(offlineDownload.mediaURL)
                downloads.add(offlineDownload)
            }

            return downloads
        }catch (exception:JSONException){
            downloadLogger.error { "Download parsing failed: $exception. Returning empty list." }
            return emptyList()
        }
    }

    /**
     * Unlike allDownloads, this queries the media3 manager directly and throws
     * IllegalStateException through verifyInitialized if not yet initialized.
     */
    override val currentDownloads: List<Download> get() {
        val downloads: MutableList<Download> = kotlin.collections.ArrayList()
        try {
            verifyInitialized {
                for (exoDownload in exoDownloadManager.getCurrentDownloads()) {
                    val offlineDownload  = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(exoDownload, downloadLogger)
                    offlineDownload.expiration = retrieveLicenseExpiry(offlineDownload.mediaURL)
                    downloads.add(offlineDownload)
                }
            }
        }catch (exception:JSONException){
            downloadLogger.error { "Download parsing failed $exception. Returning empty list." }
            return emptyList()
        }
        return downloads

    }

    /**
     * Linear search over freshly built adapters; returns null for an unknown id or when
     * allDownloads comes back empty after a parse failure.
     */
    override fun getDownloadById(id: String): Download? {
        return allDownloads.find {
            it.id==id
        }
    }

    /**
     * Reloads the stored expiry into the download, replaces its expiry task with a new one when
     * auto-purge is on, then tells listeners the expiry changed.
     */
    @SuppressLint("MissingPermission")
    override fun invalidateDownloadExpiry(download: Download) {
        updateDownloadExpiry(download)
        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
        }
        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.scheduleExpiryTask(appContext, download, downloadLogger)
        }
        listeners.forEach {
            it.get()?.onDownloadExpiryChanged(download)
        }
    }

    /**
     * Both conditions are needed: the stored downloads must be loaded into exoDownloads and the
     * media3 manager must report itself initialized.
     */
    override val isInitialized: Boolean get() = allDownloadsLoaded && exoDownloadManager.isInitialized

    @SuppressLint("MissingPermission")
    override fun onDownloadChanged(
        downloadManager: ExoDownloadManager,
        download: ExoDownload,
        finalException: java.lang.Exception?
    ) {
        if (download.state == ExoDownload.STATE_FAILED && finalException != null) {
            downloadLogger.warn { "Download failed: " + Log.getStackTraceString(finalException) }
        }
        // Progress polling starts on any DOWNLOADING change; onIdle stops it.
        if (download.state == ExoDownload.STATE_DOWNLOADING) {
            startDownloadProgressUpdate()
        }
        updateDownload(download)

        try {
            val quickplayDownload = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(download, downloadLogger)

            // Only completed downloads get their stored expiry attached and, with auto-purge on,
            // an expiry task scheduled.
            if (download.state == ExoDownload.STATE_COMPLETED) {
                quickplayDownload.expiration = retrieveLicenseExpiry(quickplayDownload.mediaURL)
                if (downloadsAutoPurgeOnExpiry) {
                    ExpiredDownloadTaskProcessor.scheduleExpiryTask(appContext, quickplayDownload, downloadLogger)
                }
            }

            // Listeners receive the adapter even for FAILED states; the failure itself is only
            // logged above.
            listeners.forEach {
                it.get()?.onDownloadStateChanged(quickplayDownload)
            }
        }catch (exception:JSONException){
            downloadLogger.error { "Download parsing failed: $exception" }
        }

    }

    /**
     * Called for progress ticks; it refreshes the map and forwards the adapter to listeners
     * through the same state-changed callback used for real state changes.
     */
    internal fun onDownloadProgressChanged(download: ExoDownload) {
        updateDownload(download)
        try {
            val quickplayDownload = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(download, downloadLogger)

            listeners.forEach {
                it.get()?.onDownloadStateChanged(quickplayDownload)
            }
        }catch (exception:JSONException){
            downloadLogger.error { "Download parsing failed: $exception" }
        }
    }

    /**
     * Listeners get onDownloadRemoved first, then the stored expiry and playback data are deleted
     * and a state change with expiration 0 follows.
     */
    override fun onDownloadRemoved(
        downloadManager: ExoDownloadManager,
        download: ExoDownload
    ) {

        val quickplayDownload = com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter(download, downloadLogger)

        listeners.forEach {
            it.get()?.onDownloadRemoved(quickplayDownload)
        }
        updateDownload(download, isRemoval = true)
        try {

            // Both stores are keyed by the adapter's media URL, the same key used when storing
            // expiry during enqueue.
            deleteLicenseExpiry(quickplayDownload.mediaURL)
            deletePlaybackRemaining(quickplayDownload.mediaURL)
            quickplayDownload.expiration = 0L
            listeners.forEach {
                it.get()?.onDownloadStateChanged(quickplayDownload)
            }
        }catch (exception:JSONException){
            downloadLogger.error { "Download parsing failed: $exception" }
        }
    }

    /**
     * The manager reporting idle means no downloads are active, so progress polling stops.
     */
    override fun onIdle(downloadManager: ExoDownloadManager) {
        stopDownloadProgressUpdate()
    }

    override fun onInitialized(downloadManager: ExoDownloadManager) {
        startDownloadProgressUpdate()
    }

    /**
     * The new waiting flag is not passed on; listeners are only told that it changed.
     */
    override fun onWaitingForRequirementsChanged(
        downloadManager: ExoDownloadManager,
        waitingForRequirements: Boolean
    ) {
        listeners.forEach {
            it.get()?.onWaitingForRequirementsChanged()
        }
    }

    /**
     * The stop reason is set on an IO coroutine, so this returns before media3 applies it.
     */
    override fun pauseDownload(download: Download) {
        if (!isInitialized) throw IllegalStateException("DownloadManager Not Initialized")
        coroutineScope.launch(Dispatchers.IO) {
            exoDownloadManager.setStopReason(download.id, ExoDownload.STATE_STOPPED)
        }
    }

    override fun pauseDownloads() {
        exoDownloadManager.pauseDownloads()
    }

    /**
     * A pending expiry task is cancelled before removal, so it cannot fire for a download that is
     * already purged.
     */
    @SuppressLint("MissingPermission")
    override suspend fun purgeDownload(download: Download) {

        if (downloadsAutoPurgeOnExpiry) {
            ExpiredDownloadTaskProcessor.cancelExpiryTask(appContext, download, downloadLogger)
        }

        val downloadId = download.id
        // Suspends until media3 reports removal of this id; the one-time listener is added before
        // removeDownload so that event cannot be missed.
        suspendCoroutine<Unit> { continuation ->
            // Resumes the caller once the manager reports the removal
            val oneTimeListener = object : ExoDownloadListenerCompat(downloadLogger), ExoDownloadManager.Listener {
                override fun onDownloadRemoved(
                    downloadManager: ExoDownloadManager,
                    download: ExoDownload
                ) {
                    if (download.request.id == downloadId) {
                        downloadManager.removeListener(this)
                        continuation.resume(Unit)
                    }
                }
            }
            exoDownloadManager.addListener(oneTimeListener)
            exoDownloadManager.removeDownload(download.id)

        }
    }
    /**
     * The Widevine handler is chosen when the download carries a keyset id and the NONE handler
     * when it does not; content type is inferred from the request URI and MIME type.
     */
    override suspend fun purgeLicense(download: Download): Result<Unit, Error> {

        if (download !is com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter) throw IllegalStateException("The Download passed is not compatible with ExoDownloadMgr")

        val contentType = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                download.download.request.uri,
                download.download.request.mimeType
            )
        )

        return if(download.keySetID.isNotEmpty()) {
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.WIDEVINE)
        }else{
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.NONE)
        }.purgeLicense(download)

    }

    override fun removeListener(listener: DownloadManager.Listener) {
        // Cleared references are collected in the same pass, so removing one listener also prunes
        // every listener that has been garbage collected.
        val toRemove = ArrayList<WeakReference<DownloadManager.Listener>>()
        listeners.forEach { weakRef ->
            if (weakRef.get() == null || weakRef.get() == listener) {
                toRemove.add(weakRef)
            }
        }
        listeners.removeAll(toRemove.toSet())
    }

    /**
     * Only adapters from this manager in the COMPLETED state are accepted; anything else throws
     * IllegalStateException instead of returning a Failure.
     */
    override suspend fun renewLicense(download: Download): Result<Unit, Error> {
        if (download !is com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter) {
            throw IllegalStateException("The Download passed is not compatible with ExoDownloadMgr.")
        }
        if (download.state != DownloadState.COMPLETED) {
            throw IllegalStateException("Can renew license only on completed downloads.")
        }

        var customMetadata = JSONObject().apply {
            put("com.ixletor.vstb7.download.APP_METADATA", download.metadata)
            if (download.keySetID.isNotEmpty()) {
                put(
                    "com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID",
                    download.keySetID.toBase64()
                )
            }
        }

        val contentType = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                download.download.request.uri,
                download.download.request.mimeType
            )
        )

        val licenseHandler = if (download.keySetID.isNotEmpty()) {
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.WIDEVINE)
        } else {
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.NONE)
        }

        // A renewal Failure is returned unchanged; on Success the expiry is reloaded from the
        // store and listeners are notified.
        val keySetIdResult = licenseHandler.renewLicense(download)

            if (keySetIdResult is Result.Failure) {
                return Result.Failure(keySetIdResult.value)
            }

            val keySetID = (keySetIdResult as Result.Success).value

            customMetadata =
                customMetadata.put(
                    "com.ixletor.vstb7.downlaod.OFFLINE_KEYSET_ID",
                    keySetID.toBase64()
                )
        // invalidateDownloadExpiry runs on the IO dispatcher; it reads the store, reschedules the
        // expiry task when auto-purge is on and notifies listeners.
        withContext(Dispatchers.IO) {
            invalidateDownloadExpiry(download)
        }

        return Result.Success(Unit)

    }

    /**
     * Uses the same handler choice as purgeLicense: Widevine when a keyset id is present,
     * otherwise NONE.
     */
    override suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error> {
        if (download !is com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter) throw IllegalStateException("The Download passed is not compatible with ExoDownloadMgr")

        val contentType = downloadRequestTypeToMediaType(
            Util.inferContentTypeForUriAndMimeType(
                download.download.request.uri,
                download.download.request.mimeType
            )
        )

        return if(download.keySetID.isNotEmpty()) {
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.WIDEVINE)
        }else{
            licenseHandlerFactory.createLicenseHandler(contentType, drmScheme = DRMScheme.NONE)
        }.requestLicenseInfo(download)
    }

    /**
     * Clears the stop reason on an IO coroutine, so this returns before media3 resumes the
     * download.
     */
    override fun resumeDownload(download: Download) {
        if (!isInitialized) throw IllegalStateException("DownloadManager Not Initialized")
        coroutineScope.launch(Dispatchers.IO) {
            exoDownloadManager.setStopReason(download.id, ExoDownload.STOP_REASON_NONE)
        }
    }

    override fun resumeDownloads() {
        exoDownloadManager.resumeDownloads()
    }

    /**
     * Returns 0 when the URL has no stored expiry, which is also the value a removed download is
     * given.
     */
    override fun retrieveLicenseExpiry(downloadURL: String): Long {
        return rentalsLicenseExpiryDataStore.getLong(downloadURL, 0L)
    }

    override fun retrievePlaybackRemaining(downloadURL: String): Long {
        return rentalsPlaybackRemainingDataStore.getLong(downloadURL, 0L)
    }

    /**
     * Teardown is launched on the coroutine scope: the progress updater shuts down, then the
     * downloader thread pool, then the media3 manager is released.
     */
    override suspend fun shutdown() {
        coroutineScope.launch {
            exoProgressUpdater.shutdown()

            downloadExecutor.shutdown()

            exoDownloadManager.release()

        }
    }

    override fun storeLicenseExpiry(downloadURL: String, downloadExpiryMs: Long) {
        rentalsLicenseExpiryDataStore.putLong(downloadURL, downloadExpiryMs)
    }

    internal fun storePlaybackRemaining(downloadURL: String, playbackRemaining: Long) {
        rentalsPlaybackRemainingDataStore.putLong(downloadURL, playbackRemaining)
    }

    /**
     * Turning auto-purge on processes all downloads for expiry, and turning it off cancels every
     * expiry task; repeating the current value does nothing.
     */
    @SuppressLint("MissingPermission")
    override fun updateDownloadsAutoPurgeOnExpiry(autoPurgeOnExpiry: Boolean) {
        if (downloadsAutoPurgeOnExpiry == autoPurgeOnExpiry) return

        if (autoPurgeOnExpiry) {
            downloadsAutoPurgeOnExpiry = true
            ExpiredDownloadTaskProcessor.processAllDownloadsForExpiry(appContext, this@ExoDownloadManagerAdapter, downloadLogger)
        } else {
            downloadsAutoPurgeOnExpiry = false
            ExpiredDownloadTaskProcessor.cancelAllExpiryTasks(appContext, this@ExoDownloadManagerAdapter, downloadLogger)
            downloadLogger.trace { "DUAL LICENSE EXPIRY:  Disabling downloads expiry processing" }
        }
    }

    /**
     * Copies the stored license expiry into the download and logs it; it does not contact any
     * license server.
     */
    private fun updateDownloadExpiry(download: Download) {
        val licenseExpiry = retrieveLicenseExpiry(download.mediaURL)
        download.expiration = licenseExpiry
        downloadLogger.info { "DUAL LICENSE EXPIRY:  Updated license expiry ${epochTimeToIso8601UTCDate(licenseExpiry)}" }
    }

    /**
     * On a failed license-info request, the expiry and playback duration supplied with the
     * download request are stored; on success, both are derived from the license info.
     */
    private suspend fun updateDownloadExpiry(
        downloadRequest: DownloadRequest,
        exoDownload: ExoDownload,
        download: Download
    ) {

        downloadLogger.info { "DUAL LICENSE EXPIRY:  License expiry returned by content authorization: ${epochTimeToIso8601UTCDate(downloadRequest.expiration)}" }
        val downloadURL = exoDownload.request.uri.toString()
        var newExpiry: Long
        var playbackRemaining: Long
        when (val licenseResult = requestLicenseInfo(download)) {
            is Result.Failure -> {
                newExpiry = downloadRequest.expiration
                storeLicenseExpiry(downloadURL, newExpiry)
                playbackRemaining = downloadRequest.playbackExpiryDuration
                storePlaybackRemaining(downloadURL, playbackRemaining)
                download.expiration = newExpiry
                downloadLogger.error { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Error during license info fetch: ${licenseResult.value}" }
            }

            is Result.Success -> {
                val licenseInfo = licenseResult.value
                downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Download start time: ${epochTimeToIso8601UTCDate(exoDownload.startTimeMs)}" }
                downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining license duration (sec): ${licenseInfo.remainingLicenseDurationInSec}" }
                downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG Remaining playback duration (sec): ${licenseInfo.remainingPlaybackDurationInSec}" }

                // Remaining seconds are added to the download start time, e.g. start 1,000,000 ms
                // plus 3,600 s gives 1,000,000 + 3,600,000 = 4,600,000 ms.
                newExpiry = exoDownload.startTimeMs + TimeUnit.SECONDS.toMillis(
                    licenseInfo.remainingLicenseDurationInSec
                )
                downloadLogger.trace { "$DUAL_LICENSE_EXPIRY_FLOW_TAG License expiry returned by license info request: ${epochTimeToIso8601UTCDate(newExpiry)}" }
                storeLicenseExpiry(downloadURL, newExpiry)
                playbackRemaining = licenseInfo.remainingPlaybackDurationInSec
                storePlaybackRemaining(downloadURL, playbackRemaining)
                download.expiration = newExpiry

            }
        }
    }

    /**
     * Guards a block behind isInitialized, throwing IllegalStateException before the block runs.
     */
    private inline fun <R> verifyInitialized(block: () -> R): R {
        if (!isInitialized) throw IllegalStateException("DownloadManager Not Initialized")
        return block()
    }
}
