/*
 * Builds the media3 pieces a player needs for one piece of content: an HTTP data source factory
 * for the chosen network stack, an optional DRM session manager and the MediaSource that plays the
 * content URL. findCompletedDownload is the shared lookup behind the choice between streaming and
 * offline playback, used by buildDRMSessionManager, createDataSource and createDownloadMediaItem.
 * When a completed download matches the download ID, reads go through the download cache and the
 * DRM manager switches to offline playback with the stored key set ID. Callers typically create
 * the HTTP factory and the DRM manager first, then pass both into createDataSource.
 */
package com.ixletor.vstb7.player.internal.exo.util

import android.content.Context
import android.content.res.Resources
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cronet.CronetDataSource
import androidx.media3.datasource.cronet.CronetUtil
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.dash.DefaultDashChunkSource
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.DummyExoMediaDrm
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.UnsupportedDrmException
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.NetworkStack
import com.ixletor.vstb7.player.PlayerAdapter
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.internal.exo.defaultAdapterLogger
import com.ixletor.vstb7.player.internal.exo.drm.ExoHttpMediaDrmDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadExpiryControllable
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.internal.exo.ExoDownloadAdapter
import com.ixletor.vstb7.player.offline.legacy.ExoDownloadManagerAdapter
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.service.internal.DownloadMediaController
import com.ixletor.vstb7.player.offline.util.DownloadUtil
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import org.json.JSONException

/**
 * Returns null when the scheme is NONE or an UnsupportedDrmException is caught. The default
 * downloadManager picks DownloadMediaController or ExoDownloadManagerAdapter based on
 * DownloadManager.useDownloadService, and a failed safe cast leaves it null, which skips the
 * offline key lookup.
 */
@UnstableApi fun buildDRMSessionManager(
    appContext: Context,
    contentURL: String,
    drmScheme: DRMScheme,
    licenseURL: String,
    downloadID: String,
    drmRequestDelegate: DRMDelegate,
    downloadManager: DownloadManager? =
        if (DownloadManager.useDownloadService) DownloadManager.instance as? DownloadMediaController
        else DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger,
    listener: PlayerAdapter.Listener? = null,
    userAgent: String? = null
): DefaultDrmSessionManager? {
    try {
        // For DRMScheme.NONE no manager is built, so createDataSource later sets no DRM provider
        // on the media source factory.
        val drmUUID = getUUIDForDRMScheme(drmScheme) ?: return null
        // License requests use their own DefaultHttpDataSource that carries only the user agent,
        // so the timeouts and custom headers of the content data source do not apply to them.
        val drmCallback =
            ExoHttpMediaDrmDelegate(
                drmRequestDelegate = drmRequestDelegate, contentUrl = contentURL,
                defaultLicenseUrl = licenseURL, dataSourceFactory = DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent), listener = listener
            )

        // On devices where maybeForceWidevineL3 is true, each MediaDrm is created with its
        // security level set to L3; otherwise the framework default provider is used.
        val drmProvider = if (maybeForceWidevineL3(appContext, logger)) {
            forceWidevineSecurityLevelToL3()
        } else {
            FrameworkMediaDrm.DEFAULT_PROVIDER
        }
        // Uses a single session, plays clear samples before keys arrive, and also opens DRM
        // sessions for clear video and audio tracks.
        return DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drmUUID, drmProvider)
            .setMultiSession(false).setPlayClearSamplesWithoutKeys(true)
            .setUseDrmSessionsForClearContent(
                C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO
            ).build(drmCallback).apply {
                // This section will be triggered for playing downloaded content
                downloadManager?.let { dlManager ->
                    val download = findCompletedDownload(downloadID, dlManager, logger)
                    // Only a completed download with a non-empty key set ID switches to offline
                    // mode; otherwise licenses are fetched online through the callback.
                    if (download?.keySetID?.isNotEmpty() == true) {
                        logger.debug { "Choosing DRMSession with valid keySetIDs" }
                        // Called right after build, before any session is acquired, which
                        // DefaultDrmSessionManager requires of setMode.
                        this.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, download.keySetID)
                    }
                }
            }
    } catch (e: UnsupportedDrmException) {
        // Any UnsupportedDrmException is logged, and the caller gets null, the same as for an
        // unprotected scheme.
        logger.error { e.toString() }
        return null
    }
}

/**
 * Wraps the HTTP factory in a CacheDataSource over DownloadUtil.downloadCache only when both a
 * manager and a completed download exist; otherwise the HTTP factory is returned unchanged.
 */
@UnstableApi
private fun checkAndWrapCacheDataSource(
    appContext: Context,
    downloadManager: DownloadManager?,
    download: ExoDownloadAdapter?,
    httpDSFactory: DataSource.Factory,
    logger: Logger
): DataSource.Factory {
    if (downloadManager != null && download != null) {
        logger.info { "Choosing Read Only Cache DataSource Factory for caching" }
        return CacheDataSource.Factory().apply {
            setCache(DownloadUtil.downloadCache)
            setUpstreamDataSourceFactory(
                DefaultDataSource.Factory(
                    appContext,
                    // read-only cache
                    httpDSFactory
                )
            )
            // If reading from the cache fails, the request falls back to the upstream source
            // instead of failing playback.
            setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        }
    }
    // Reached when either the manager or the download is null, meaning plain streaming.
    logger.info { "Choosing HTTP DataSource Factory for caching" }
    return httpDSFactory
}

/**
 * Looks up a completed download, wraps the HTTP factory accordingly, picks a media3 source factory
 * by MediaType, attaches the DRM manager and builds a MediaItem with stream keys, metadata, MIME
 * type, ID and live settings before creating the source.
 */
@UnstableApi fun createDataSource(
    appContext: Context,
    httpDSFactory: HttpDataSource.Factory,
    contentURL: String,
    downloadID: String,
    mediaType: MediaType,
    drmSessionManager: DefaultDrmSessionManager?,
    loadErrorHandlingPolicy: LoadErrorHandlingPolicy,
    downloadManager: DownloadManager? =
        if (DownloadManager.useDownloadService) DownloadManager.instance as? DownloadMediaController
        else DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger,
    targetLiveOffsetMs: Long? = null,
    minPlaybackSpeed: Float? = null,
    maxPlaybackSpeed: Float? = null,
    minLiveStartPositionMs: Long? = null,
    mediaMetadata: MediaMetadata? = null,
    mediaId: String? = null
): MediaSource{
    // A null result here means the content is streamed, with no cache, no stream keys and no
    // expiry update.
    val download = findCompletedDownload(downloadID, downloadManager, logger)
    val cacheDSFactory = checkAndWrapCacheDataSource(
        appContext = appContext,
        downloadManager = downloadManager,
        download = download,
        httpDSFactory = httpDSFactory,
        logger = logger
    )
    // Both factories wrap the same cache-or-HTTP factory, so manifests and media chunks take the
    // same path; DefaultDataSource also serves local file, asset and content URIs.
    val dataSourceFactory = DefaultDataSource.Factory(appContext, cacheDSFactory)
    val mediaSourceFactory = DefaultDataSource.Factory(appContext, cacheDSFactory)
    val librarySourceFactory: MediaSourceFactory = when (mediaType) {
        // A minimum live start position is set only when given, converted to microseconds; for
        // example 5000 ms becomes 5,000,000 µs.
        MediaType.DASH -> minLiveStartPositionMs?.let { liveStartPosition ->
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(dataSourceFactory), mediaSourceFactory
            ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy).setMinLiveStartPositionUs(
                TimeUnit.MILLISECONDS.toMicros(liveStartPosition)
            )
        } ?: run {
            DashMediaSource.Factory(
                DefaultDashChunkSource.Factory(dataSourceFactory), mediaSourceFactory
            ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        }
        // HLS takes a single data source factory for both playlists and segments.
        MediaType.HLS -> HlsMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(
            loadErrorHandlingPolicy
        )

        MediaType.SMOOTH_STREAMING -> SsMediaSource.Factory(
            DefaultSsChunkSource.Factory(dataSourceFactory), mediaSourceFactory
        ).setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        // MediaType.OTHER is treated as a single progressive file.
        MediaType.OTHER -> ProgressiveMediaSource.Factory(dataSourceFactory).setLoadErrorHandlingPolicy(
            loadErrorHandlingPolicy
        )
    }
    logger.trace { "Choosing $librarySourceFactory as MediaSourceFactory for creating Datasource" }

    // The provider lambda returns this same manager for every MediaItem the factory builds.
    drmSessionManager?.let { drmManager ->
        librarySourceFactory.setDrmSessionManagerProvider { drmManager }
    }

    val mediaItemBuilder = MediaItem.Builder()
        .setUri(Uri.parse(contentURL))
    // Stream keys limit playback to the tracks that were downloaded. The license expiry check runs
    // only for offline content.
    if (download != null) {
        mediaItemBuilder.setStreamKeys(download.download.request.streamKeys)
        // Check if we need to update expiry time
        downloadManager?.let { dlManager ->
            maybeUpdateDownloadContentLicenseExpiry(
                dlManager,
                download,
                logger
            )
        }
    }
    mediaMetadata?.let {
        mediaItemBuilder.setMediaMetadata(it)
    }
    mediaItemBuilder.setMimeType(getExoMimeType(mediaType))
    mediaId?.let { mediaItemBuilder.setMediaId(it) }

    // Null arguments become C.TIME_UNSET and C.RATE_UNSET, which leave the target offset and speed
    // limits to the media or the player defaults.
    mediaItemBuilder.setLiveConfiguration(
        MediaItem.LiveConfiguration.Builder()
            .setTargetOffsetMs(targetLiveOffsetMs ?: C.TIME_UNSET)
            .setMinPlaybackSpeed(minPlaybackSpeed ?: C.RATE_UNSET)
            .setMaxPlaybackSpeed(maxPlaybackSpeed ?: C.RATE_UNSET)
            .build()
    )

    return librarySourceFactory.createMediaSource(mediaItemBuilder.build())
}

/**
 * Rebuilds the MediaItem from the stored download request; returns null when no completed download
 * matches the ID.
 */
@UnstableApi fun createDownloadMediaItem(
    downloadID: String,
    downloadManager: DownloadManager? =
        if (DownloadManager.useDownloadService) DownloadManager.instance as? DownloadMediaController
        else DownloadManager.instance as? ExoDownloadManagerAdapter,
    logger: Logger
): MediaItem? {
    val download = findCompletedDownload(downloadID, downloadManager, logger)
    download?.download?.request?.let { request ->
        return request.toMediaItem()
    }
    return null
}

/**
 * Returns a factory for the requested stack, applying the user agent, connect and read timeouts,
 * and custom headers when present.
 */
@UnstableApi fun createHttpDataSourceFactory(
    appContext: Context,
    networkStack: NetworkStack,
    connectTimeoutMs: Int,
    readTimeoutMs: Int,
    userAgent: String?,
    customHeaders: Map<String, String>?
): HttpDataSource.Factory {
    return when (networkStack) {
        NetworkStack.BUILT_IN -> {
            defaultAdapterLogger.trace { "Choosing Default Data source factory" }
            // Installs a new process-wide default CookieHandler on every call, replacing any
            // earlier one, and accepts cookies only from the origin server.
            CookieHandler.setDefault(CookieManager().apply {
                setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
            })
            DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                .setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(readTimeoutMs)
                .apply {
                    if (customHeaders != null) {
                        setDefaultRequestProperties(customHeaders)
                    }
                }
        }
        NetworkStack.CRONET_GPS -> {
            defaultAdapterLogger.trace { "Choosing Cronet Data source factory" }
            // If buildCronetEngine returns null, the Cronet branch falls back to the built-in
            // factory with the same settings.
            CronetUtil.buildCronetEngine(appContext)?.let { cronetEngine ->
                val executor = Executors.newSingleThreadExecutor()
                return CronetDataSource.Factory(cronetEngine, executor).setUserAgent(userAgent)
                    .setConnectionTimeoutMs(connectTimeoutMs).setReadTimeoutMs(readTimeoutMs)
                    .apply {
                        if (customHeaders != null) {
                            setDefaultRequestProperties(customHeaders)
                        }
                    }
            } ?: run {
                defaultAdapterLogger.error { "CronetEngine instantiation failed" }
                defaultAdapterLogger.trace { "Choosing Default Data source factory" }
                CookieHandler.setDefault(CookieManager().apply {
                    setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
                })
                DefaultHttpDataSource.Factory().setUserAgent(userAgent)
                    .setConnectTimeoutMs(connectTimeoutMs).setReadTimeoutMs(readTimeoutMs)
                    .apply {
                        if (customHeaders != null) {
                            setDefaultRequestProperties(customHeaders)
                        }
                    }
            }
        }
        // Timeouts are set on the OkHttp client itself, and no default CookieHandler is installed
        // on this path.
        NetworkStack.OK_HTTP -> {
            defaultAdapterLogger.trace { "Choosing OK HTTP Data source factory" }
            val okHttpClient: OkHttpClient =
                OkHttpClient.Builder().connectTimeout(connectTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeoutMs.toLong(), TimeUnit.MILLISECONDS).build()
            return OkHttpDataSource.Factory(okHttpClient).setUserAgent(userAgent).apply {
                if (customHeaders != null) {
                    setDefaultRequestProperties(customHeaders)
                }
            }
        }
    }
}

/**
 * Returns the first download whose id equals downloadID, but only if its state is COMPLETED. A
 * manager that is null or not initialized logs a warning and yields null, as does a JSONException
 * raised while reading downloads.
 */
@UnstableApi private fun findCompletedDownload(
    downloadID: String,
    downloadManager: DownloadManager?,
    logger: Logger
): ExoDownloadAdapter? {
    try {
        if (downloadManager?.isInitialized == true) {
            with(downloadManager) {
                val download = allDownloads.find { it.id == downloadID }
                if (download?.state == DownloadState.COMPLETED) {
                    return download as ExoDownloadAdapter
                }
            }
        } else {
            logger.warn { "downloadManager not in proper state : ${downloadManager?.isInitialized}" }
        }
    } catch (e: JSONException) {
        logger.error { "Download parsing failed: $e" }
    }
    return null
}


/**
 * Each provider call creates a new FrameworkMediaDrm and sets its security level to L3. Instead of
 * throwing, an UnsupportedDrmException yields a DummyExoMediaDrm.
 */
@UnstableApi private fun forceWidevineSecurityLevelToL3(): ExoMediaDrm.Provider {
    return ExoMediaDrm.Provider { uuid ->
        try {
            val mediaDrm = FrameworkMediaDrm.newInstance(uuid)
            mediaDrm.setPropertyString(
                MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME, MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3
            )
            mediaDrm
        } catch (ex: UnsupportedDrmException) {
            DummyExoMediaDrm()
        }
    }
}

/**
 * Unlike createDataSource, this factory reads through DownloadUtil.dataSourceFactory and does no
 * download lookup or DRM wiring.
 */
@UnstableApi fun getMediaSourceFactory(appContext: Context): DefaultMediaSourceFactory =
    DefaultMediaSourceFactory(appContext).setDataSourceFactory(
        DownloadUtil.dataSourceFactory
    )

/**
 * Prefix for the license expiry log lines written by maybeUpdateDownloadContentLicenseExpiry.
 */
private const val DLE_LOGGER_TAG: String = "DUAL LICENSE EXPIRY: "
private const val MEDIA_DRM_SECURITY_LEVEL_PROPERTY_NAME = "securityLevel"
private const val MEDIA_DRM_WIDEVINE_SECURITY_LEVEL_L3 = "L3"

/**
 * Maps a [DRMScheme] to a corresponding UUID for use with ExoPlayer's DRM framework.
 *
 * This function returns the UUID associated with the given [DRMScheme]:
 * - [DRMScheme.NONE] returns `null`, indicating that no DRM is used.
 * - [DRMScheme.WIDEVINE] returns the [C.WIDEVINE_UUID].
 * - [DRMScheme.PLAYREADY] returns the [C.PLAYREADY_UUID].
 * - [DRMScheme.CLEARKEY] returns the [C.CLEARKEY_UUID].
 *
 * @param drmScheme The [DRMScheme] for which the UUID is required.
 * @return The UUID associated with the given [DRMScheme], or `null` if [DRMScheme.NONE] is provided.
 */
private fun getUUIDForDRMScheme(drmScheme: DRMScheme): UUID? {
    // The when is exhaustive, so a new DRMScheme constant fails to compile until it is mapped
    // here.
    return when (drmScheme) {
        DRMScheme.NONE -> null
        DRMScheme.WIDEVINE -> C.WIDEVINE_UUID
        DRMScheme.PLAYREADY -> C.PLAYREADY_UUID
        DRMScheme.CLEARKEY -> C.CLEARKEY_UUID
    }
}

/**
 * Checks if the device brand is "harmony" and returns a boolean indicating whether to force
 * WIDEVINE security level to L3.
 *
 * This function retrieves the device brand from the Android system resources and compares it with
 * the "harmony" string. If the brand matches, it returns `true`, indicating that WIDEVINE security
 * level should be forced to L3. Otherwise, it returns `false`.
 *
 * @param appContext The application context to access system resources.
 * @param logger The logger to log any errors or warnings.
 * @return `true` if the device brand is "harmony", otherwise `false`.
 */
private fun maybeForceWidevineL3(appContext: Context, logger: Logger): Boolean {
    // If the system has no config_os_brand string, getIdentifier yields 0, getString throws
    // Resources.NotFoundException and the result is false.
    return try {
        appContext.getString(
            Resources.getSystem().getIdentifier(
                "config_os_brand", "string", "android"
            ),
        ) == "harmony"
    } catch (e: Resources.NotFoundException) {
        logger.error { "${e.message} not found." }
        false
    }
}
/**
 * Checks if the license expiry has been updated and invalidates the download if needed.
 * @param downloadManager The DownloadManager instance to manage downloads.
 * @param download The Download instance representing the download.
 * @param logger The Logger instance for logging.
 */
@UnstableApi private fun maybeUpdateDownloadContentLicenseExpiry(
    downloadManager: DownloadExpiryControllable, download: Download, logger: Logger
) {
    // Retrieve the remaining playback time in seconds.
    val remainingPlaybackTimeInSecs = downloadManager.retrievePlaybackRemaining(mediaUrl = download.mediaURL)
    // Calculate the new expiry time.
    val newExpiryTimeInMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(remainingPlaybackTimeInSecs)
    // The candidate expiry is the current time plus the remaining playback time, in epoch
    // milliseconds.
    logger.info { "$DLE_LOGGER_TAG License expiry based on remaining playback: ${
        epochTimeToIso8601UTCDate(newExpiryTimeInMillis)
    }" }
    // Retrieve the current license expiry.
    val currentExpiry = downloadManager.retrieveLicenseExpiry(mediaUrl = download.mediaURL)
    // The stored expiry is read in epoch milliseconds, so it can be compared directly with the
    // candidate.
    logger.info { "$DLE_LOGGER_TAG Current license expiry: ${
        epochTimeToIso8601UTCDate(currentExpiry)
    }" }
    // Check if the new expiry time is less than the current expiry time.
    if (newExpiryTimeInMillis < currentExpiry) {
        // The expiry can only be shortened: with 3600 s remaining at time T, the candidate is T +
        // 3,600,000 ms. It replaces a stored expiry of T + 7,200,000 ms and invalidates the
        // download, but leaves a stored T + 1,000,000 ms untouched.
        logger.info { "$DLE_LOGGER_TAG Updating current license expiry with : ${
            epochTimeToIso8601UTCDate(newExpiryTimeInMillis)
        }" }
        // Store the new expiry time.
        downloadManager.storeLicenseExpiry(
           mediaUrl = download.mediaURL, expiryTimeInMillis = newExpiryTimeInMillis
        )
        // Invalidate the download expiry.
        downloadManager.invalidateDownloadExpiry(download = download)
    }
}
