package com.ixletor.vstb7.speedtest

import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.speedtest.internal.Downloader
import com.ixletor.vstb7.speedtest.internal.SpeedTestError
import com.ixletor.vstb7.speedtest.model.QualityURLSet
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SpeedAnalyser {
    companion object {
        /**
         * One Downloader shared by every call, created on first use.
         */
        private val downloader by lazy {
            Downloader()
        }

        /**
         * Measures the network download speed using the provided URLs on the IO dispatcher.
         *
         * @param urls The URL set which will be used to test the speed.
         * @param listener A callback instance to provide progress, completion, or error updates.
         * @see com.ixletor.vstb7.speedtest.model.QualityURLSet
         */
        @JvmStatic
        @JvmName("measureSpeed")
        fun measureSpeedForJava(urls: QualityURLSet, listener: SpeedTestProgressListener) {
            // A new scope per call that the caller cannot cancel; listener callbacks run on an IO
            // thread, not the main thread.
            CoroutineScope(Dispatchers.IO).launch {

            try {
                val result = downloader.measureSpeed(
                    urls.asList(),
                    onProgress = { instantaneousSpeed, duration ->
                        listener.onProgress(instantaneousSpeed, duration)
                    }
                )

                // On successful completion, create and pass the result.
                listener.onComplete(
                    SpeedTestResult(
                        averageSpeedMbps = result.averageSpeedMbps,
                        averageDnsResolutionTimeMs = result.averageDnsResolutionTimeMs,
                        totalTestDurationMs = result.totalTestDurationMs
                    )
                )

            } catch (e: SpeedTestError) {
                // Catch the specific error thrown by the downloader.
                listener.onError(Error.create(e.errorCode, e.errorMessage))

            } catch (e: Exception) {
                // Catches any other unexpected errors.
                listener.onError(Error(143361, "All download attempts failed."))
            }
            }
        }

        /**
         * A suspend function that measures the download speed.
         *
         * @param urls The URL set which will be used to test the speed.
         * @param onProgress A callback function that is called periodically.
         * @param onComplete A callback function that is called once when all downloads are complete.
         * @param onError A callback function that is called if an error occurs.
         * @see com.ixletor.vstb7.speedtest.model.QualityURLSet
         */
        suspend fun measureSpeed(urls: QualityURLSet,
                                 onProgress: (speedMbps: Double, durationMs: Long) -> Unit,
                                 onComplete: (result: SpeedTestResult) -> Unit,
                                 onError: (error: Error) -> Unit) {


            // Runs and calls back on the caller's context. Cancellation of the caller propagates
            // rather than being reported through onError.
            try {
                val result = downloader.measureSpeed(
                    urls.asList(),
                    onProgress = { instantaneousSpeed, duration ->
                        onProgress(instantaneousSpeed, duration)
                    }
                )

                // On successful completion, create and pass the result.
                onComplete(SpeedTestResult(
                    averageSpeedMbps = result.averageSpeedMbps,
                    averageDnsResolutionTimeMs = result.averageDnsResolutionTimeMs,
                    totalTestDurationMs = result.totalTestDurationMs
                ))

            } catch (e: SpeedTestError) {
                // Catch the specific error thrown by the downloader.
                onError(Error.create(e.errorCode, e.errorMessage))

            } catch (e: CancellationException) {
                throw e

            } catch (e: Exception) {
                // Catches any other unexpected errors.
                onError(Error(143361, "All download attempts failed."))
            }
        }
    }
}
