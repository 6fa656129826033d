package com.ixletor.vstb7.player.offline

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadProperties
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.player.offline.service.internal.DownloadMediaController

import org.json.JSONException

/**
 * The DownloadManager interface provides the contract for managing downloads.
 */
@UnstableApi
interface DownloadManager : DownloadExpiryControllable {

    /**
     * Checks if the `DownloadManager` has been initialized
     */
    val isInitialized: Boolean

    /**
     * The global DRM Delegate responsible for downloading licenses.
     */
    var drmDelegate: DRMDelegate

    /**
     * Properties used to configure downloads.
     * Any changes to these properties will only apply to downloads enqueued after the change is made.
     */
    var downloadProperties: DownloadProperties

    /**
     * Shuts the download manager down. Once called, the `DownloadManager` should
     * no longer be used.
     */
    suspend fun shutdown()

    /**
     * Requests a download for a given [DownloadRequest]
     */
    suspend fun enqueueDownload(request: DownloadRequest): Result<Download, Error>

    /**
     * Purges the given download.
     */
    suspend fun purgeDownload(download: Download)

    /**
     * Purges the downloaded license for the given download.
     * This will release the license back to the server. Playback of the downloaded media
     * will no longer be possible.
     */
    suspend fun purgeLicense(download: Download): Result<Unit, Error>

    /**
     * Pauses the given download.
     */
    fun pauseDownload(download: Download)

    /**
     * Pauses all current downloads
     */
    fun pauseDownloads()

    /**
     * Resumes the given download.
     */
    fun resumeDownload(download: Download)

    /**
     * Resumes all paused downloads.
     */
    fun resumeDownloads()

    /**
     * Gets the list of downloaded items that are currently downloading.
     * To get all items (finished, downloading, cancelled, errored, etc.), use `getAllDownloads`.
     */
    val currentDownloads: List<Download>

    /**
     * Gets the list of all downloaded items (finished, downloading, cancelled, errored, etc.).
     */
    val allDownloads: List<Download>

    /**
     * Gets the download with the given id, or null if there is none.
     */
    fun getDownloadById(id: String): Download?

    /**
     * Adds a listener for this DownloadManager's Download Progress.
     */
    fun addListener(listener: Listener)

    /**
     * Removes a previously-added download manager listener.
     */
    fun removeListener(listener: Listener)

    /**
     * Listener interface for the DownloadManager.
     * Provides download progress updates and state changes.
     */
    interface Listener {
        // Every callback has an empty default, so a listener overrides only the events it needs.
        fun onDownloadStateChanged(download: Download) {}
        fun onDownloadProgress(download: Download) {}
        fun onDownloadRemoved(download: Download) {}
        fun onWaitingForRequirementsChanged() {}
        fun onDownloadExpiryChanged(download: Download) {}
        fun onDownloadStarted(request: DownloadRequest) {}
    }

    /**
     * Gets the logger used to output logs from the downloads module.
     */
    val downloadLogger: Logger

    /**
     * Renews the download license of the given download.
     **/
    @Throws(JSONException::class)
    suspend fun renewLicense(download: Download): Result<Unit, Error>

    /**
     * Requests Licensing for a given download
     */
     suspend fun requestLicenseInfo(download: Download): Result<LicenseInfo, Error>

    /**
     * Sets whether downloads are purged automatically when they expire.
     */
    fun updateDownloadsAutoPurgeOnExpiry(autoPurgeOnExpiry: Boolean)

    /**
     * Holds the single process-wide DownloadManager; only create() assigns it.
     */
    companion object {

        /**
         * Default logger for DownloadManager, created once on first use.
         */
        internal val defaultLogger by lazy {
            // Built on first access, including when create() falls back to the default logger
            // argument.
            FoundationFactory.defaultPlatformFactory().loggerWith {
                tag(DOWNLOADER_TAG)
                prefixCallSiteInfo(true)
                maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
            }
        }

        // Private to this interface, so only create() ever sets it and nothing here clears it;
        // shutdown() leaves it in place.
        private var internalInstance: DownloadManager? = null
        // Records which implementation create() chose.
        internal var useDownloadService = true

        /**
         * Creates the DownloadManager instance.
         */
        fun create(context: Any?,
                   logger: Logger = defaultLogger,
                   drmDelegate: DRMDelegate,
                   downloadProperties: DownloadProperties = DownloadProperties(),
                   useDownloadService: Boolean = true
        ): DownloadManager {
            // A second create() throws IllegalStateException, even after shutdown(), because
            // internalInstance stays set.
            check(internalInstance == null) {
                "DownloadManager can be built only once."
            }
            // Stored before construction so the flag matches the implementation whose constructor
            // runs next.
            Companion.useDownloadService = useDownloadService
            // true builds DownloadMediaController and false builds ExoDownloadManagerAdapter; both
            // receive the same logger, delegate and properties.
            return if (useDownloadService) {
                DownloadMediaController(context, logger, drmDelegate, downloadProperties).also {
                    internalInstance = it
                }
            } else {
                ExoDownloadManagerAdapter(context, logger, drmDelegate, downloadProperties).also {
                    internalInstance = it
                }
            }
        }

        // Null until create() has run in this process. Background workers depend on this and find
        // no manager otherwise.
        val instance: DownloadManager?
            get() = internalInstance

        /**
         * The tag used for the Downloader's default logger.
         *
         * Because the default logger is a singleton, this tag should not be
         * a configurable property as the same tag will be used for all logs regardless of the `DownloadManager`
         */
        private const val DOWNLOADER_TAG = "DOWNLOAD_MANAGER"
    }
}
