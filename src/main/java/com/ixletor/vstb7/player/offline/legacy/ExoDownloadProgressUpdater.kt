/*
 * Polls the download manager every two seconds on its own HandlerThread and passes each current
 * download to the adapter's onDownloadProgressChanged. start() clears pending messages, sets
 * running and posts the first tick. Each tick reschedules itself only while running is true, and
 * stop() clears both the flag and any pending ticks. The adapter is held weakly. shutdown() quits
 * the thread's looper, so no further ticks are delivered.
 */
package com.ixletor.vstb7.player.offline.legacy

import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import androidx.media3.common.util.UnstableApi
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

@UnstableApi
internal class ExoDownloadProgressUpdater(downloadManagerAdapter: ExoDownloadManagerAdapter) {
    companion object {
        private const val MSG_START_PROGRESS = 0
    }

    private val handlerThread = HandlerThread("ProgressUpdater")
    private val weakExoDownloadManagerAdapter: WeakReference<ExoDownloadManagerAdapter> =
        WeakReference(downloadManagerAdapter)
    private val handler: Handler
    private var running = false

    private val exoDownloadManagerAdapter: ExoDownloadManagerAdapter?
        get() = weakExoDownloadManagerAdapter.get()

    init {
        handlerThread.start()
        handler = Handler(handlerThread.looper) { msg -> handleMessage(msg) }
    }

    private fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            MSG_START_PROGRESS -> {
                // If the adapter has been collected, the tick returns without rescheduling, which
                // ends the loop.
                val adapter = exoDownloadManagerAdapter ?: return true
                val currentDownloads = adapter.exoDownloadManager.currentDownloads
                for (download in currentDownloads) {
                    adapter.onDownloadProgressChanged(download)
                }

                // This shares the lock with start() and stop(), so stop() cannot run between the
                // running check and the post and leave a tick queued.
                synchronized(this) {
                    if (running) {
                        handler.sendEmptyMessageDelayed(
                            MSG_START_PROGRESS,
                            TimeUnit.SECONDS.toMillis(2)
                        )
                    }
                }

                return true
            }
        }
        return true
    }

    fun shutdown() {
        handlerThread.quit()
    }

    @Synchronized
    fun start() {
        handler.removeCallbacksAndMessages(null)
        running = true
        handler.sendEmptyMessage(MSG_START_PROGRESS)
    }

    @Synchronized
    fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }
}
