package com.ixletor.vstb7.player.offline.internal

import android.content.Context

import androidx.media3.common.util.UnstableApi
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState

import java.util.concurrent.TimeUnit

/**
 * A singleton manager object responsible for scheduling and canceling WorkManager tasks
 * that automatically perform actions upon a download's expiry.
 *
 * This processor ensures that expired downloads are purged.
 */
@UnstableApi
internal object ExpiredDownloadTaskProcessor {

    /**
     * Schedules a one-time background task using WorkManager that will be triggered when a download expires.
     * If the expiration time is already in the past, it schedules an immediate execution of the worker
     * to ensure clean up happens promptly.
     *
     * @param context The application context.
     * @param download The download representing the media whose expiration needs to be handled.
     */
    fun scheduleExpiryTask(context: Context, download: Download, downloadLogger : Logger) {
        // Epoch milliseconds; values of 0 or less mean there is no expiry to act on.
        val expirationTimeMs = download.expiration

        // Guard clause: skip scheduling if expiration is not valid
        if (expirationTimeMs <= 0L) {
            downloadLogger.trace { "${DLE_LOGGER_TAG} Download ${download.id} has no valid expiration. Skipping expiry task." }
            return
        }

        // The clock is read once, so the delay and the branch below come from the same instant.
        val nowMs = System.currentTimeMillis()
        // Example: an expiration 90,000 ms after now gives a 90,000 ms delay, logged as 90
        // seconds.
        val delayMillis = expirationTimeMs - nowMs

        val downloadId = download.id
        // cancelExpiryTask builds the same "expiry-<id>" name; both must change together or
        // cancels will miss their task.
        val uniqueWorkName = "expiry-$downloadId"

        // A delay of exactly 0 falls into the already-expired branch.
        if (delayMillis > 0) {
            val inputData = Data.Builder()
                .putString(ExpiredDownloadWorker.Companion.KEY_DOWNLOAD_ID, downloadId)
                .build()

            val workRequest = OneTimeWorkRequest.Builder(ExpiredDownloadWorker::class.java)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .addTag(uniqueWorkName)
                .build()

            // ExistingWorkPolicy.REPLACE with the per-download name, so scheduling the same
            // download twice leaves one pending task.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, workRequest)
            downloadLogger.trace { "${DLE_LOGGER_TAG} Scheduled expiry worker for download ${downloadId} to run in approximately ${TimeUnit.MILLISECONDS.toSeconds(delayMillis)} seconds." }
        } else {
            downloadLogger.warn { "${DLE_LOGGER_TAG} License for download ${downloadId} has already expired. Scheduling immediate purge." }
            val inputData = Data.Builder()
                .putString(ExpiredDownloadWorker.Companion.KEY_DOWNLOAD_ID, downloadId)
                .build()

            // Same worker and input as above, but with no delay.
            val immediateWork = OneTimeWorkRequest.Builder(ExpiredDownloadWorker::class.java)
                .setInputData(inputData)
                .addTag(uniqueWorkName)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.REPLACE, immediateWork)
        }
    }

    /**
     * Cancels an already scheduled expiry task for a specific download.
     *
     * @param context The application context.
     * @param download The download whose expiry worker should be canceled.
     */
    fun cancelExpiryTask(context: Context, download: Download, downloadLogger: Logger) {
        val uniqueWorkName = "expiry-${download.id}"
        WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName)
        downloadLogger.trace { "${DLE_LOGGER_TAG} Cancelled expiry worker for download ${download.id}." }
    }

    /**
     * Convenience helper that cancels expiry tasks for all currently tracked completed downloads.
     *
     * @param context The application context.
     * @param downloadManager The active DownloadManager instance.
     */
    fun cancelAllExpiryTasks(context: Context, downloadManager: DownloadManager, downloadLogger: Logger) {
        downloadLogger.trace { "${DLE_LOGGER_TAG} Cancelling all pending downloads expiry workers" }
        // Only COMPLETED downloads are visited. Tasks scheduled for downloads in any other state
        // stay pending.
        downloadManager.allDownloads.forEach { download ->
            if (download.state == DownloadState.COMPLETED) {
                cancelExpiryTask(context, download, downloadLogger)
            }
        }
    }

    /**
     * Processes all currently completed downloads,
     * ensuring that all downloads have scheduled expiry tasks as needed.
     *
     * @param context The application context.
     * @param downloadManager The active DownloadManager instance.
     */
    fun processAllDownloadsForExpiry(context: Context, downloadManager: DownloadManager, downloadLogger: Logger) {
        downloadLogger.trace { "${DLE_LOGGER_TAG} Start processing all completed downloads for expiry" }
        // Only COMPLETED downloads are scheduled. Calling this again reuses each download's unique
        // name, so no task is duplicated.
        downloadManager.allDownloads.forEach { download ->
            if (download.state == DownloadState.COMPLETED) {
                scheduleExpiryTask(context, download, downloadLogger)
            }
        }
    }
}
