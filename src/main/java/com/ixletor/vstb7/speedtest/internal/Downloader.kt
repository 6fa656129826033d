package com.ixletor.vstb7.speedtest.internal

import com.ixletor.vstb7.speedtest.internal.model.TransferStats
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.Request

internal class Downloader : NetworkSpeedTester() {

    override fun singleFileTransferFlow(
        url: URL,
        dnsListener: NetworkSpeedTester.DnsTimingListener
    ): Flow<TransferStats> = flow {
        // The shadowed client adds the DNS timing listener for this request only, leaving the
        // shared base client unchanged.
        val client = client.newBuilder()
            .eventListener(dnsListener)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                logger.trace { "Response is not successful for url $url with code ${response.code}" }
                // A non-2xx response ends the flow with no emissions; `use` still closes the
                // response.
                return@flow
            }

            val stream = response.body?.byteStream()
            if (stream == null) {
                logger.trace { "Response body is null for url $url, skipping this URL" }
                return@flow
            }

            emitDownloadProgress(stream, url) { stats ->
                logger.trace { "Emitting download progress for $url: $stats" }
                emit(stats)
            }
        }
    }

    /**
     * Reads the given [input] stream in 64 KiB chunks and passes progressive [TransferStats]
     * to [emit] during the download. Progress is emitted at most once per second.
     *
     * Reading stops once the download has run for 15 seconds; the stream is closed afterwards
     * and a final result is emitted if it is large and long enough.
     */
    suspend fun emitDownloadProgress(
        input: InputStream,
        url: URL,
        emit: suspend (TransferStats) -> Unit
    ) {
        var totalBytesReadSinceStart = 0L
        val startTime = System.currentTimeMillis()
        var lastCallbackTime = startTime
        var bytesReadSinceLastCallback = 0L
        val buffer = ByteArray(65536)
        var elapsedTime = 0L

        logger.trace { "Starting download for url $url" }

        input.use { stream ->
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) break

                totalBytesReadSinceStart += read
                bytesReadSinceLastCallback += read
                val now = System.currentTimeMillis()
                elapsedTime = now - startTime

                if (shouldEmitProgress(now, lastCallbackTime)) {
                    emit(
                        progressStats(
                            url, totalBytesReadSinceStart, elapsedTime,
                            bytesReadSinceLastCallback, now - lastCallbackTime
                        )
                    )
                    // Resetting both counters makes the next progress speed cover only bytes read
                    // after this emission.
                    lastCallbackTime = now
                    bytesReadSinceLastCallback = 0
                }

                // Stop reading after 15 seconds
                if (elapsedTime >= 15000L) break
            }
        }

        // Duration is taken after the stream is closed, so closing time counts too. Example:
        // 20,000,000 bytes in 15,000 ms gives 8 × 20 / 15 ≈ 10.67 Mbit/s.
        emitFinalIfValid(url, totalBytesReadSinceStart, System.currentTimeMillis() - startTime, emit)
    }

    /**
     * Emits the overall [TransferStats] only if at least 10000 bytes were read in at least 100 ms.
     */
    suspend fun emitFinalIfValid(
        url: URL,
        bytes: Long,
        durationMs: Long,
        emit: suspend (TransferStats) -> Unit
    ) {
        // Below 10000 bytes or 100 ms, no final value is emitted, so a failed or empty download
        // yields only its progress values, if any.
        if (bytes >= 10000L && durationMs >= 100L) {
            emit(
                TransferStats(
                    url = url,
                    bytes = bytes,
                    durationMs = durationMs,
                    speedMbps = 8 * bytes / 1e6 / (durationMs / 1000.0)
                )
            )
        } else {
            logger.trace { "Skipped minimal/empty download for $url" }
        }
    }

    fun progressStats(
        url: URL,
        totalBytes: Long,
        elapsedTime: Long,
        bytesSinceLast: Long,
        intervalMs: Long
    ): TransferStats {
        // A zero interval reports 0.0 instead of dividing by zero. Example: 1,250,000 bytes in
        // 1000 ms gives 10 Mbit/s.
        val intervalSeconds = intervalMs / 1000.0
        // Speed over the last interval in Mbit/s
        val mbitsPerSecond = if (intervalSeconds > 0.0) bytesSinceLast * 8 / 1e6 / intervalSeconds else 0.0
        return TransferStats(
            url = url,
            bytes = totalBytes,
            durationMs = elapsedTime,
            speedMbps = mbitsPerSecond
        )
    }

    /**
     * Returns true if enough time has passed since the last progress update
     * (at most one emission per second).
     */
    fun shouldEmitProgress(now: Long, lastCallBackTime: Long): Boolean {
        // If the wall clock moves backwards, the difference is negative and progress pauses until
        // it catches up.
        return now - lastCallBackTime >= 1000L
    }
}
