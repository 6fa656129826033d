/*
 * Runs as a WorkManager worker that refreshes throttler thresholds through ConvivaSessionManager,
 * using the shared shouldDoWork flag to skip its first run.
 */
package com.ixletor.vstb7.analytics.provider.conviva.internal

import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.work.Worker
import androidx.work.WorkerParameters

@UnstableApi
internal class PeriodicThrottleFetcher(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        // The first run is skipped; later runs refresh the throttler details
        if (shouldDoWork)
            // Reading the lateinit configuration throws if fetchThrottlerDetails never ran before.
            ConvivaSessionManager.fetchThrottlerDetails(ConvivaSessionManager.analyticsThrottlerConfiguration)
        shouldDoWork = true
        // Reports success without waiting for the fetch, whose result arrives later in its
        // callback.
        return Result.success()
    }
}
