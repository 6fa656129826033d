/*
 * Sets up the Media3 objects for offline downloads and converts between library values and the
 * app's own types. Downloaded media lives in a SimpleCache under downloadDirectory, indexed
 * through the one shared database provider, and is read back through a cache data source backed by
 * an HTTP upstream. deleteDownloadsDirectory removes the same directory tree that downloadCache
 * writes into. The remaining helpers map request type numbers to MediaType, DownloadRequirements
 * to Requirements flags, and a Format to a track type.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.content.Context

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadProgress
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.ui.DefaultTrackNameProvider
import androidx.media3.ui.TrackNameProvider

import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequirements

import java.io.File

private const val TAG = "ExoDownloadUtils"

/**
 * Subfolder of downloadDirectory that holds the cache's media files, so it sits beside anything
 * else kept in the root.
 */
private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"

private const val DOWNLOAD_USER_AGENT = "ExoDownloadAgent"

/**
 * The DefaultDataSource upstream uses the HTTP factory for network URIs and also handles local
 * schemes such as file and content, while reads go through the cache first.
 */
@UnstableApi
fun buildDataSourceFactory(context: Context, cache: Cache): DataSource.Factory {
    val upstreamFactory = DefaultDataSource.Factory(context, buildHttpDataSourceFactory())

    return buildReadOnlyCacheDataSource(upstreamFactory, cache)
}

@UnstableApi
fun buildHttpDataSourceFactory(): HttpDataSource.Factory {
    return DefaultHttpDataSource.Factory()
        .setUserAgent(DOWNLOAD_USER_AGENT)
}

/**
 * FLAG_IGNORE_CACHE_ON_ERROR makes the data source bypass the cache for the rest of a read once a
 * cache read fails; a null upstream factory leaves no network fallback, so only cached data can be
 * served.
 */
@UnstableApi
fun buildReadOnlyCacheDataSource(
    upstreamFactory: DataSource.Factory?,
    cache: Cache
): CacheDataSource.Factory {
    return CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(upstreamFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}

/**
 * Download has no setters, so this rebuilds one with the named fields replaced, e.g.
 * copyWith(state = Download.STATE_STOPPED) keeps the request, times and progress.
 */
@UnstableApi
fun Download.copyWith(
        request: DownloadRequest = this.request,
        state: Int = this.state,
        startTimeMs: Long = this.startTimeMs,
        updateTimeMs: Long = this.updateTimeMs,
        contentLength: Long = this.contentLength,
        stopReason: Int = this.stopReason,
        failureReason: Int = this.failureReason,
        downloadProgress: DownloadProgress = DownloadProgress().apply {
            // A fresh DownloadProgress is built by default so the copy never shares a mutable
            // progress object with the source download.
            bytesDownloaded = this@copyWith.getBytesDownloaded()
            percentDownloaded = this@copyWith.percentDownloaded
        }
): Download {
    return Download(
            request,
            state,
            startTimeMs,
            updateTimeMs,
            contentLength,
            stopReason,
            failureReason,
            downloadProgress
    )
}

/**
 * Process-wide provider, created on first use by databaseProvider and then reused by every later
 * call.
 */
@UnstableApi
private lateinit var mDatabaseProvider: DatabaseProvider

/**
 * Synchronized so two threads calling at once create only one provider; only the first caller's
 * context is used.
 */
@UnstableApi
@Synchronized
fun databaseProvider(context: Context): DatabaseProvider {
    if (!::mDatabaseProvider.isInitialized) {
        mDatabaseProvider = StandaloneDatabaseProvider(context)
    }

    return mDatabaseProvider
}

/**
 * Returns only the result of deleting the root, which is false if any child could not be removed,
 * since a non-empty directory cannot be deleted.
 */
fun deleteDownloadsDirectory(context: Context): Boolean {
    val directory = downloadDirectory(context)

    // Each child is deleted together with its contents, including subdirectories such as the
    // cache folder, so the final delete can remove the emptied directory.
    if (directory.isDirectory) {
        // listFiles returns null on an I/O error, in which case no children are removed and the
        // final delete fails.
        directory.listFiles()?.forEach { file ->
            file?.deleteRecursively()
        }
    }

    return directory.delete()
}

/**
 * NoOpCacheEvictor never evicts, so downloaded media stays until removed explicitly; SimpleCache
 * allows one instance per folder at a time, so callers should keep the returned cache rather than
 * call this again.
 */
@UnstableApi
fun downloadCache(context: Context): Cache {
    val directory = downloadDirectory(context)
    val downloadContentDirectory = File(directory, DOWNLOAD_CONTENT_DIRECTORY)

    return SimpleCache(
        downloadContentDirectory,
        NoOpCacheEvictor(),
        databaseProvider(context)
    )
}

/**
 * getExternalFilesDir returns null when shared storage is unavailable, so internal storage is used
 * instead; the result of mkdirs is not checked.
 */
fun downloadDirectory(context: Context): File {
    var directory = context.getExternalFilesDir(null)

    if (directory == null) {
        directory = context.filesDir
    }

    if (directory.exists() == false) {
        directory.mkdirs()
    }

    return directory
}

// Request types: 0 = DASH, 1 = SmoothStreaming, 2 = HLS
fun downloadRequestTypeToMediaType(
    requestType: Int
): MediaType = when (requestType) {
    2 -> {
        MediaType.HLS
    }

    0 -> {
        MediaType.DASH
    }

    1 -> {
        MediaType.SMOOTH_STREAMING
    }

    else -> {
        // Any value outside 0 to 2, e.g. 3 or -1, maps to OTHER.
        MediaType.OTHER
    }
}

/**
 * Checks run from the most to the least reliable evidence: the sample MIME type, then the codecs
 * string (video before audio), then video dimensions, then audio fields. A format with no MIME
 * type or codecs but width 1280 yields TRACK_TYPE_VIDEO.
 */
@UnstableApi
fun getContentType(format: Format): Int {
    var ret = MimeTypes.getTrackType(format.sampleMimeType)

    if (ret != C.TRACK_TYPE_UNKNOWN) {
        return ret
    }

    if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
        return C.TRACK_TYPE_VIDEO
    }

    if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
        return C.TRACK_TYPE_AUDIO
    }

    if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
        return C.TRACK_TYPE_VIDEO
    }

    if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
        return C.TRACK_TYPE_AUDIO
    }

    return C.TRACK_TYPE_UNKNOWN
}

/**
 * Each constant maps to a single Requirements bit, so callers combine several with or; the when
 * has no else, so a new enum constant fails to compile until it is mapped.
 */
@UnstableApi
fun DownloadRequirements.toExoRequirement(): Int {
    return when(this) {
        DownloadRequirements.NETWORK -> {
            Requirements.NETWORK
        }

        DownloadRequirements.NETWORK_UNMETERED -> {
            Requirements.NETWORK_UNMETERED
        }

        DownloadRequirements.DEVICE_IDLE -> {
            Requirements.DEVICE_IDLE
        }

        DownloadRequirements.DEVICE_CHARGING -> {
            Requirements.DEVICE_CHARGING
        }

        DownloadRequirements.DEVICE_STORAGE_NOT_LOW -> {
            Requirements.DEVICE_STORAGE_NOT_LOW
        }
    }
}

/**
 * Labels come from the context's resources, so they follow that context's locale.
 */
@UnstableApi
fun trackNameProvider(context: Context): TrackNameProvider {
    return DefaultTrackNameProvider(context.resources)
}
