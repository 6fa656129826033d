/*
 * Runs as a WorkManager job that purges one download when its expiry comes due. The task processor
 * puts the download id in the input data under KEY_DOWNLOAD_ID; doWork reads it, finds the
 * download through the DownloadManager singleton and calls purgeDownload. The manager and logger
 * are captured when the worker is built.
 */
package com.ixletor.vstb7.player.offline.internal

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate

@UnstableApi
internal class ExpiredDownloadWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    val downloadManager: DownloadManager? = DownloadManager.instance

    val logger: Logger? = downloadManager?.downloadLogger

    override suspend fun doWork(): Result {
        val downloadId = inputData.getString(KEY_DOWNLOAD_ID)

        if (downloadId.isNullOrEmpty()) {
            logger?.error { "${DLE_LOGGER_TAG} Missing downloadId in worker input." }
            return Result.failure()
        }

        // An unknown id, or no manager yet created, counts as success, so WorkManager treats the
        // job as done.
        val download: Download = downloadManager?.getDownloadById(downloadId)?: run {
            logger?.warn { "${DLE_LOGGER_TAG} Download with ID $downloadId not found for purging." }
            return Result.success()
        }

        logger?.trace { "${DLE_LOGGER_TAG} Purge triggered for ${download.mediaURL} (ID: $downloadId) when license expired at ${epochTimeToIso8601UTCDate(download.expiration)}" }

        // Reaching here means downloadManager was non-null. Any exception from purgeDownload is
        // logged and the job reported as failed.
        return try {
            downloadManager.purgeDownload(download)
            logger?.trace { "${DLE_LOGGER_TAG} Successfully purged download $downloadId." }
            Result.success()
        } catch (e: Exception) {
            logger?.error(e) { "${DLE_LOGGER_TAG} Error purging download $downloadId." }
            Result.failure()
        }
    }

    companion object {
        const val KEY_DOWNLOAD_ID = "download_id_key"
        /**
         * Shadows the package-level DLE_LOGGER_TAG, so this worker's messages carry the Worker
         * prefix.
         */
        private const val DLE_LOGGER_TAG = "DUAL LICENSE EXPIRY (Worker): "
    }
}
