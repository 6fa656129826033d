package com.ixletor.vstb7.speedtest

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.speedtest.model.SpeedTestResult

/**
 * A listener interface for receiving progress updates during a speed test.
 *
 */
interface SpeedTestProgressListener {
    /**
     * Callback function for speed test progress.
     * @param instantaneousMbps The currently measured instantaneous speed.
     * @param elapsedMs The elapsed time for this test run in ms.
     */
    fun onProgress(instantaneousMbps: Double, elapsedMs: Long) {}
    /**
     * Called when the speed test completes successfully.
     * @param result The final [SpeedTestResult].
     */
    fun onComplete(result: SpeedTestResult)

    /**
     * Called if the speed test fails due to an error.
     * @param error The corresponding [Error] object.
     */
    fun onError(error: Error)
}
