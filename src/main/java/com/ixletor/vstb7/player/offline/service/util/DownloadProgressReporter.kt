/*
 * Periodically pushes the progress of every current download to the DownloadMediaController from a
 * background HandlerThread. startProgressReporting starts the thread, binds a Handler to its
 * looper and posts the first message two seconds later. From then on, handleMessage reports and
 * reposts itself, which forms a loop. stopProgressReporting clears the queue and quits the thread,
 * and whether reporting is started is read from the thread being alive.
 */
package com.ixletor.vstb7.player.offline.service.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.os.Process

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.offline.service.internal.DownloadMediaController

import java.util.concurrent.TimeUnit

@UnstableApi
internal class DownloadProgressReporter(
    val downloadMediaController: DownloadMediaController,
    val logger: Logger
) {

    private var handlerThread: HandlerThread? = null

    private var handler: Handler? = null

    /**
     * A null or quit thread both read as stopped, so this one check decides whether start may
     * create a new thread.
     */
    internal val isProgressReportingStarted: Boolean
        get() = handlerThread?.isAlive == true

    // Reports progress of all current downloads and reschedules itself every two seconds
    private fun handleMessage(message: Message): Boolean {
        if (message.what == MSG_START_PROGRESS) {

            DownloadServiceHelper.downloadManager.currentDownloads.forEach { download ->
                downloadMediaController.onDownloadProgressChanged(download)
            }

            handler?.sendEmptyMessageDelayed(MSG_START_PROGRESS, TimeUnit.SECONDS.toMillis(2))
        }
        return true
    }

    internal fun startProgressReporting() {

        // Repeated start calls while the thread is alive are ignored, so at most one reporting
        // loop runs at a time.
        if (!isProgressReportingStarted) {

            handlerThread = HandlerThread(DownloadProgressReporter::class.java.simpleName, Process.THREAD_PRIORITY_BACKGROUND)

            logger.trace { "Starting Download Progress Reporting" }

            handlerThread?.also { handlerThread ->
                handlerThread.start()

                if (isProgressReportingStarted) {
                    handler = Handler(handlerThread.looper) { message -> handleMessage(message) }
                    handler?.sendEmptyMessageDelayed(MSG_START_PROGRESS, TimeUnit.SECONDS.toMillis(2))
                }
            }
        }
    }

    internal fun stopProgressReporting() {
        logger.trace { "Stopping Download Progress Reporting" }
        // Dropping the pending message first breaks the self-rescheduling chain before the looper
        // is quit.
        handler?.removeCallbacksAndMessages(null)

        handlerThread?.also {
            if (it.isAlive) {
                it.quit()
            }
        }
        // Clearing the reference makes the next start build a fresh thread and handler.
        handlerThread = null
    }

    companion object {
        private const val MSG_START_PROGRESS = 0
    }

}
