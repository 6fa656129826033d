/*
 * Runs SpeedAnalyser against a local HTTP server whose one handler serves the low, medium and high
 * paths alike, so the handler decides what every download sees. Two tests use the callback entry
 * measureSpeedForJava with an Outcome listener and block until it reports. The third runs the
 * suspending measureSpeed in a coroutine and cancels it mid-download.
 */
package com.ixletor.vstb7.speedtest

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.respond
import com.ixletor.vstb7.speedtest.model.QualityURLSet
import com.ixletor.vstb7.speedtest.model.SpeedTestResult
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedAnalyserTest {

    /**
     * Collects every callback. The latch opens on the first completion or error, so callers wait
     * for whichever one ends the run.
     */
    private class Outcome : SpeedTestProgressListener {
        val done = CountDownLatch(1)
        val progress = mutableListOf<Pair<Double, Long>>()
        var result: SpeedTestResult? = null
        var error: Error? = null
        override fun onProgress(instantaneousMbps: Double, elapsedMs: Long) { progress += instantaneousMbps to elapsedMs }
        override fun onComplete(result: SpeedTestResult) { this.result = result; done.countDown() }
        override fun onError(error: Error) { this.error = error; done.countDown() }
    }

    /**
     * Starts a measurement of the three paths and fails the test if neither end callback comes
     * within 10 seconds.
     */
    private fun measure(server: LocalHttpServer) = Outcome().also { outcome ->
        val urls = QualityURLSet(URL(server.url("/low")), URL(server.url("/medium")), URL(server.url("/high")))
        SpeedAnalyser.measureSpeedForJava(urls, outcome)
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS))
    }

    @Test
    fun measuresTheDownloadSpeedOfTheLocalFiles() {
        // A zero-filled 50 000-byte chunk; four of them make the 200 000 bytes declared in the
        // headers.
        val chunk = ByteArray(50_000)
        LocalHttpServer { exchange ->
            // 200 kB in four parts, 40 ms apart, so each download lasts over 100 ms.
            exchange.sendResponseHeaders(200, 4L * chunk.size)
            repeat(4) {
                exchange.responseBody.write(chunk)
                exchange.responseBody.flush()
                Thread.sleep(40)
            }
        }.use { server ->
            val outcome = measure(server)
            val result = outcome.result!!
            // Expects at least three progress reports, each with a positive rate and at least 100
            // ms of elapsed time.
            assertTrue(outcome.progress.size >= 3)
            assertTrue(outcome.progress.all { (mbps, elapsedMs) -> mbps > 0.0 && elapsedMs >= 100 })
            assertTrue(result.averageSpeedMbps > 0.0)
            // Each of the three downloads lasts over 100 ms.
            assertTrue(result.totalTestDurationMs >= 300)
        }
    }

    @Test
    fun failsWhenNoDownloadSucceeds() {
        // Every path answers 404, so no download succeeds. The run ends in onError with code
        // 143361 instead of a result.
        LocalHttpServer { exchange -> exchange.respond(404, "missing", "text/plain") }.use { server ->
            val outcome = measure(server)
            assertEquals(143361, outcome.error?.errorCode)
        }
    }

    @Test
    fun aCancelledMeasurementIsNotReportedAsAnError() {
        // Opens once the server has begun a response, so the cancel below lands while bytes are
        // still due.
        val requested = CountDownLatch(1)
        val errors = mutableListOf<Error>()
        LocalHttpServer { exchange ->
            // 20 kB in two parts, 200 ms apart, so the download is still running when the caller cancels.
            exchange.sendResponseHeaders(200, 20_000)
            requested.countDown()
            exchange.responseBody.write(ByteArray(10_000))
            exchange.responseBody.flush()
            Thread.sleep(200)
            exchange.responseBody.write(ByteArray(10_000))
        }.use { server ->
            val urls = QualityURLSet(URL(server.url("/low")), URL(server.url("/medium")), URL(server.url("/high")))
            runBlocking {
                // Progress and completion are ignored; only errors are collected.
                val job = launch(Dispatchers.IO) { SpeedAnalyser.measureSpeed(urls, { _, _ -> }, {}, { errors += it }) }
                assertTrue(requested.await(5, TimeUnit.SECONDS))
                // Cancels the coroutine and waits for it to finish, so any error the cancellation
                // raised would already be in the list.
                job.cancelAndJoin()
            }
            assertEquals(emptyList<Error>(), errors)
        }
    }
}
