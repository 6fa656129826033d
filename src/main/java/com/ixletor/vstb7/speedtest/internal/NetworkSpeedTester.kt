package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.speedtest.internal.model.TransferStats
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.OkHttpClient

/**
 * A utility class for measuring network download speed.
 *
 * Core behaviors:
 * - Downloads data from multiple server URLs using OkHttpClient.
 * - Collects per-target download speed and DNS resolution time.
 * - Aggregates results into overall average speed and DNS time with total test duration.
 */
internal abstract class NetworkSpeedTester {

    val client = OkHttpClient()

    companion object {
        val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
            tag("NETWORK-SPEED-TEST")
            maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
        }

        const val DEFAULT_TRANSFER_LIMIT_MS = 15_000L // 15 seconds timeout time
        const val MIN_BYTES = 10_000L
        const val MIN_DURATION_MS = 100L
        const val BUFFER_SIZE_BYTES = 65_536
        const val PROGRESS_UPDATE_INTERVAL_MS = 1_000L
        const val MILLISECONDS_TO_SECONDS_DIVISOR = 1_000.0
        const val BYTES_TO_MEGABITS_DIVISOR = 1_000_000.0
        const val BITS_PER_BYTE = 8
    }

    /**
     * Creates a Flow that performs a single file download transfer.
     * This function encapsulates the core logic of downloading, measuring, and reporting progress for one URL.
     *
     * @param url The URL of the file to download.
     * @param dnsListener A [DnsTimingListener] to capture DNS timing information.
     * @return A Flow that emits [TransferStats] for the download.
     */
    abstract fun singleFileTransferFlow(
        url: URL,
        dnsListener: DnsTimingListener,
    ): Flow<TransferStats>

    /**
     * This function measures internet download speed by downloading byte batches from
     * multiple servers.
     *
     * The function emits progress updates during the download process, reporting the transfer speed
     * in Mbps and the total time taken for that transfer.
     *
     * @param urls The list of server URLs
     * @param onProgress A callback function that is invoked during the speed test to provide progress updates.
     *
     * @return A [SpeedTestResult] containing:
     *   - The average download speed in Mbps across all successful transfers.
     *   - The average DNS resolution time in milliseconds.
     *   - The total duration of the test in milliseconds.
     *
     * @throws SpeedTestError.AllTransfersFailed If all download attempts failed.
     */
    suspend fun measureSpeed(
        urls: List<URL>,
        onProgress: (speedMbps: Double, elapsedMs: Long) -> Unit,
    ): SpeedTestResult = withContext(Dispatchers.IO) {
        val transferStats = mutableListOf<TransferStats>()
        val dnsTimes = mutableListOf<Long>()

        for (url in urls) {
            // Each URL gets a new listener, so timestamps from an earlier call can't carry over.
            val listener = DnsTimingListener()
            try {
                var result: TransferStats? = null
                singleFileTransferFlow(url, listener).collect {
                    onProgress(it.speedMbps, it.durationMs)
                    result = it
                }
                // Only the last emission counts as the URL's result. A flow that emits nothing
                // records neither a transfer nor a DNS time, so the two lists stay paired.
                result?.let {
                    transferStats.add(it)
                    dnsTimes.add(listener.dnsDurationMs())
                }
            } catch (e: SocketTimeoutException) {
                logger.trace { "SocketTimeoutException for url $url: ${e.message}" }
            } catch (e: UnknownHostException) {
                logger.trace { "UnknownHostException for url $url: ${e.message}" }
            } catch (e: IOException) {
                logger.trace { "IOException for url $url: ${e.message}" }
            } catch (e: Exception) {
                ensureActive()
                logger.trace { "Other Exception for url $url: ${e.message}" }
            }
        }

        // This also covers an empty URL list.
        if (transferStats.isEmpty()) {
            throw SpeedTestError.AllTransfersFailed
        }

        // Zero entries mean no DNS lookup took place and are excluded so they don't pull the
        // average down. Example: [0, 40, 60] gives 50, not 33.
        val validDnsTimes = dnsTimes.filter { it > 0 }
        val totalDnsTime = if (validDnsTimes.isEmpty()) {
            0L
        } else {
            validDnsTimes.average().toLong()
        }
        aggregateResults(transferStats, totalDnsTime)
    }
    /**
     * Nested class to capture DNS resolution time using OkHttp's EventListener.
     */
    internal class DnsTimingListener : EventListener() {
        private var dnsStart = 0L
        private var dnsEnd = 0L

        override fun dnsStart(call: Call, domainName: String) {
            dnsStart = System.currentTimeMillis()
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            dnsEnd = System.currentTimeMillis()
        }

        fun dnsDurationMs(): Long {
            // A zero end time means dnsEnd never fired for this call, for example when the
            // connection was reused. Returning 0 lets measureSpeed drop it from the DNS average.
            if (dnsEnd.toInt() == 0) {
                logger.trace { "DNS resolution did not occur for this call, possibly because the result was retrieved from cache." }
                return 0L
            }
            logger.trace { "DNS resolution took ${dnsEnd - dnsStart} ms" }
            return dnsEnd - dnsStart
        }

    }

    /**
     * Aggregates individual transfer results into a final test result.
     * total duration, total bytes, and calculates the average speed
     *
     * @param perTargetResults A list of [TransferStats] from successful transfers.
     * @param averageDnsTimeMs The average DNS resolution time across all transfers.
     * @return A [SpeedTestResult] with the calculated metrics.
     */
    fun aggregateResults(
        perTargetResults: List<TransferStats>,
        averageDnsTimeMs: Long,
    ): SpeedTestResult {
        val totalDataDownloadedBytes = perTargetResults.sumOf { it.bytes }
        // This is the sum of successful transfer durations, not wall-clock time, so failed
        // attempts add nothing.
        val totalDurationMs = perTargetResults.sumOf { it.durationMs }
        val totalDurationS = totalDurationMs / MILLISECONDS_TO_SECONDS_DIVISOR
        // Speed is total bits over total time, so it is weighted by bytes rather than a mean of
        // per-URL speeds. Example: 5,000,000 + 10,000,000 bytes over 2,000 + 3,000 ms gives 24
        // Mbps. A zero total duration yields 0.0 instead of dividing by zero.
        val averageSpeedMbps = if (totalDurationS > 0) {
            (totalDataDownloadedBytes * BITS_PER_BYTE) / BYTES_TO_MEGABITS_DIVISOR / totalDurationS
        } else {
            0.0
        }

        return SpeedTestResult(
            averageSpeedMbps = averageSpeedMbps,
            averageDnsResolutionTimeMs = averageDnsTimeMs,
            totalTestDurationMs = totalDurationMs
        )
    }
}
