/*
 * Tests both sides of download expiry under Robolectric. The first test gives WorkManager's test
 * instance a synchronous executor. It then asks ExpiredDownloadTaskProcessor to schedule and
 * cancel expiry work for in-memory Download objects, and reads back the unique work named
 * "expiry-" plus the download id. The second test builds ExpiredDownloadWorker directly and calls
 * doWork without going through any WorkManager queue.
 */
package com.ixletor.vstb7.player.offline.internal

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.ixletor.vstb7.player.offline.Download
import com.ixletor.vstb7.player.offline.DownloadManager
import com.ixletor.vstb7.player.offline.model.DownloadState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpiredDownloadTaskProcessorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val logger = DownloadManager.defaultLogger

    /**
     * Builds a completed download at 100 percent with empty metadata. Only two fields vary: the
     * id, which also names the manifest URL, and the expiration in epoch milliseconds.
     */
    private fun download(id: String, expiration: Long) = object : Download {
        override val id = id
        override var expiration = expiration
        override val mediaURL = "http://127.0.0.1/$id/manifest.mpd"
        override val progressPercent = 100f
        override val metadata = ""
        override val state = DownloadState.COMPLETED
    }

    /**
     * Unique work is looked up under "expiry-" plus the id, so these assertions depend on that
     * naming. get() blocks until the query's future completes.
     */
    private fun expiryWork(id: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork("expiry-$id").get()

    @Test
    fun expiryTaskIsScheduledOnlyForAnExpirationAndCancelledByTheDownloadsName() {
        // With the synchronous executor, enqueue and cancel take effect before the next line, so
        // each state can be read at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        // An expiration of 0 schedules nothing, so no unique work exists for "none".
        ExpiredDownloadTaskProcessor.scheduleExpiryTask(context, download("none", 0), logger)
        assertTrue(expiryWork("none").isEmpty())

        // The expiration is one minute ahead, so the work is enqueued with a delay. The test
        // instance does not run delayed work unless told the delay is met, so the work stays
        // ENQUEUED.
        ExpiredDownloadTaskProcessor.scheduleExpiryTask(context, download("later", System.currentTimeMillis() + 60_000), logger)
        assertEquals(WorkInfo.State.ENQUEUED, expiryWork("later").single().state)
        // The download passed to cancel has expiration 0, yet it still cancels the "later" work,
        // so cancellation is keyed by the id alone.
        ExpiredDownloadTaskProcessor.cancelExpiryTask(context, download("later", 0), logger)
        assertEquals(WorkInfo.State.CANCELLED, expiryWork("later").single().state)
    }

    @Test
    fun workerFailsWithoutADownloadIdAndSucceedsWhenNoSuchDownloadIsLeft() = runBlocking {
        // With no input data the worker has no KEY_DOWNLOAD_ID and returns failure. doWork is
        // suspending, hence the runBlocking.
        val withoutId = TestListenableWorkerBuilder.from(context, ExpiredDownloadWorker::class.java).build()
        assertEquals(ListenableWorker.Result.failure(), withoutId.doWork())

        // An id with no stored download is reported as success rather than failure.
        val unknown = TestListenableWorkerBuilder.from(context, ExpiredDownloadWorker::class.java)
            .setInputData(workDataOf(ExpiredDownloadWorker.KEY_DOWNLOAD_ID to "gone")).build()
        assertEquals(ListenableWorker.Result.success(), unknown.doWork())
    }
}
