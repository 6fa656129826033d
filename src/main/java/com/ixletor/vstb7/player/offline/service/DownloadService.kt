/*
 * Runs downloads as an Android foreground service built on the media3 download service, with fixed
 * notification id, update interval and channel. It uses the shared download manager and
 * notification helper from DownloadServiceHelper rather than creating its own. When the service
 * asks for the manager, a logging listener is attached, and onDestroy detaches it, so that pairing
 * must be kept. Each listener callback traces the event and then calls the interface's default
 * method.
 */
package com.ixletor.vstb7.player.offline.service

import android.app.Notification

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import androidx.media3.exoplayer.scheduler.Scheduler

import com.ixletor.vstb7.player.R
import com.ixletor.vstb7.player.offline.service.util.DownloadServiceHelper

/**
 *  Download service class using [DownloadServiceHelper] to handle downloads.
 */
@UnstableApi
@Suppress("deprecation")
public class DownloadService : androidx.media3.exoplayer.offline.DownloadService(
    FOREGROUND_NOTIFICATION_ID,
    FOREGROUND_NOTIFICATION_UPDATE_INTERVAL_MS,
    "qp_download_channel",
    R.string.downloads_notification_channel_name,
    R.string.downloads_notification_channel_description
) {
    /** Logs state changes of the download manager. */
    private val downloadStateListener : DownloadManager.Listener = object : DownloadManager.Listener {
        // Logs the request URI as the download id, then its new state.
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception? ) {
            defaultLogger.trace { "Download with id: ${download.request.uri} state changed: ${download.state}" }
            // Only traced when an exception is given; a null value adds no line.
            finalException?.let { defaultLogger.trace { "Download error: $it" } }
            super.onDownloadChanged(downloadManager, download, finalException)
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            defaultLogger.trace { "Download with id: ${download.request.uri} is removed" }
            super.onDownloadRemoved(downloadManager, download)
        }

        override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
            defaultLogger.trace { "Download is paused: $downloadsPaused" }
            super.onDownloadsPausedChanged(downloadManager, downloadsPaused)
        }

        override fun onIdle(downloadManager: DownloadManager) {
            defaultLogger.trace { "DownloadService is idle" }
            super.onIdle(downloadManager)
        }

        override fun onInitialized(downloadManager: DownloadManager) {
            defaultLogger.trace { "DownloadService initialized" }
            super.onInitialized(downloadManager)
        }

        override fun onRequirementsStateChanged(downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int) {
            // Both values are bit flags, so they are logged as raw integers.
            defaultLogger.trace { "DownloadService requirements state changed: ${requirements.requirements}" }
            defaultLogger.trace { "Not met requirements: $notMetRequirements" }
            super.onRequirementsStateChanged(downloadManager, requirements, notMetRequirements)
        }

        override fun onWaitingForRequirementsChanged(downloadManager: DownloadManager, waitingForRequirements: Boolean) {
            defaultLogger.trace { "DownloadService is waiting for requirements changed: $waitingForRequirements" }
            super.onWaitingForRequirementsChanged(downloadManager, waitingForRequirements)
        }
    }

    /**
     * The base service calls this to obtain its manager; the listener added here is removed again
     * in onDestroy.
     */
    override fun getDownloadManager() : DownloadManager {
        val downloadManager = DownloadServiceHelper.downloadManager
            .apply { addListener(downloadStateListener) }

        return downloadManager
    }

    /**
     * The base service calls this to build the foreground notification and refreshes it at
     * FOREGROUND_NOTIFICATION_UPDATE_INTERVAL_MS.
     */
    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification {
        // The two nulls are the content intent and message, so tapping the notification opens
        // nothing and no extra text is shown.
        val notification = DownloadServiceHelper.downloadNotificationHelper
            .buildProgressNotification(
                this,
                R.drawable.ic_download,
                null,
                null,
                downloads,
                notMetRequirements
            )

        return notification
    }

    /**
     * With no scheduler, the system does not restart the service when requirements become met.
     */
    override fun getScheduler(): Scheduler? = null

    override fun onDestroy() {
        // The manager is shared and outlives this service, so the listener must be removed before
        // teardown to avoid logging for a destroyed instance.
        DownloadServiceHelper.downloadManager.removeListener(downloadStateListener)
        super.onDestroy()
    }
}
