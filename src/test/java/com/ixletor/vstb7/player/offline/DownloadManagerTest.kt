/*
 * Tests DownloadManager under Robolectric with a single manager created in the companion's
 * shared() and reused by every test instance. Because the manager is shared, each test uses its
 * own download id. The Recorder is attached when the test instance is built and detached in
 * tearDown. MediaServer serves a two-segment DASH stream or an MP3 under a per-test directory, and
 * it can hold back the second segment to freeze a download part way. Enqueue and licence calls run
 * on an IO coroutine scope, and the test thread polls them through await while it keeps pumping
 * the main looper and starting the download service.
 */
package com.ixletor.vstb7.player.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.respond
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.offline.model.DownloadRequest
import com.ixletor.vstb7.player.offline.model.DownloadState
import com.ixletor.vstb7.player.offline.model.LicenseInfo
import com.ixletor.vstb7.player.offline.service.DownloadService
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The download jobs through DownloadManager.create(..) with the DownloadService route, against a small DASH stream
 * served from 127.0.0.1. The SDK builds one DownloadManager per process, so the tests share it.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {

    /**
     * Copies id, state and progress at the moment of the callback, so later assertions see the
     * values as they were reported.
     */
    private class Event(val id: String, val state: DownloadState, val progress: Float)

    /**
     * Copy-on-write lists let the test thread search the events while callbacks keep adding to
     * them.
     */
    private class Recorder : DownloadManager.Listener {
        val events = CopyOnWriteArrayList<Event>()
        val removed = CopyOnWriteArrayList<String>()
        val expiryChanged = CopyOnWriteArrayList<String>()
        override fun onDownloadStateChanged(download: Download) { events.add(Event(download.id, download.state, download.progressPercent)) }
        override fun onDownloadRemoved(download: Download) { removed.add(download.id) }
        override fun onDownloadExpiryChanged(download: Download) { expiryChanged.add(download.id) }
        /**
         * Returns null until a matching event arrives, which keeps await polling.
         */
        fun saw(id: String, state: DownloadState) = events.firstOrNull { it.id == id && it.state == state }
    }

    /**
     * Serves a static DASH stream of two segments under /<name>/; a held stream keeps its second segment back until
     * it is let go.
     */
    private class MediaServer : AutoCloseable {
        /**
         * The keys are stream directories such as "/progress". Each latch blocks that directory's
         * seg2 request until it is counted down.
         */
        private val gates = ConcurrentHashMap<String, CountDownLatch>()
        private val server = LocalHttpServer { exchange ->
            val path = exchange.requestURI.path
            // For "/progress/seg2.m4s", substringBeforeLast('/') gives "/progress". The request
            // waits only if that stream is held and only for its second segment, and after at most
            // 10 s it is served anyway.
            gates[path.substringBeforeLast('/')]?.takeIf { path.endsWith("seg2.m4s") }?.await(10, TimeUnit.SECONDS)
            val body = when {
                path.endsWith(".mpd") -> MANIFEST.toByteArray()
                path.endsWith(".mp3") -> TestMedia.mp3(2)
                else -> SEGMENT
            }
            // A held response may be written after the client has gone away. runCatching keeps
            // that write failure from escaping the handler.
            runCatching { exchange.respond(200, body, "application/octet-stream") }
        }

        fun url(name: String) = server.url("/$name/manifest.mpd")
        fun mp3(name: String) = server.url("/$name/song.mp3")
        fun hold(name: String) { gates["/$name"] = CountDownLatch(1) }
        /**
         * Removing the gate before counting it down frees the waiting request and lets later seg2
         * requests through without waiting.
         */
        fun letGo(name: String) { gates.remove("/$name")?.countDown() }
        /**
         * Every latch is released first, so no handler thread is left blocked when the server
         * shuts down.
         */
        override fun close() { gates.values.forEach { it.countDown() }; server.close() }
    }

    private val server = MediaServer()
    private val recorder = Recorder()
    /**
     * Created on the first service intent and reused for later ones within the test.
     */
    private var service: ServiceController<DownloadService>? = null
    private var startId = 0

    /**
     * Runs once per test instance, so each test's recorder listens on the same shared manager.
     */
    private val manager: DownloadManager = shared().also { it.addListener(recorder) }

    @After
    fun tearDown() {
        manager.removeListener(recorder)
        service?.destroy()
        server.close()
    }

    /**
     * Runs the main looper, with Robolectric's clock going ten times faster than the real one, and hands the service
     * the intents the SDK sends it, until [value] gives an answer.
     */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        // The 10 s limit is in wall-clock time, not Robolectric time.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let { intent ->
                val controller = service ?: Robolectric.buildService(DownloadService::class.java).create().also { service = it }
                // startId goes up by one for each command, so each start has its own id.
                controller.withIntent(intent).startCommand(0, ++startId)
            }
            value()?.let { return it }
            // Throws IllegalStateException naming the awaited thing once the deadline has passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T : Any> Deferred<T>.await(what: String): T = await(what) { if (isCompleted) getCompleted() else null }

    /**
     * The download id is the stream name, and by default the request points at that name's DASH
     * manifest with no DRM.
     */
    private fun enqueue(name: String, url: String = server.url(name), type: MediaType = MediaType.DASH): Download {
        val request = DownloadRequest.Builder().id(name).mediaURL(url).mediaType(type)
            .drmScheme(DRMScheme.NONE).build()
        val result = scope.async { manager.enqueueDownload(request) }.await("enqueue $name")
        // A failed enqueue stops the test with the manager's error message.
        check(result is Result.Success) { "enqueue failed: ${(result as Result.Failure).value.errorMessage}" }
        return result.value
    }

    /**
     * Enqueues, waits for COMPLETED, then reads the record back from the manager.
     */
    private fun completed(name: String): Download {
        enqueue(name)
        await("$name completed") { recorder.saw(name, DownloadState.COMPLETED) }
        return manager.getDownloadById(name)!!
    }

    @Test
    fun enqueuedDownloadReportsProgressAndCompletes() {
        // With seg2 held, the download can fetch the manifest and the first of two segments but
        // cannot finish, so progress must be reported above 0 and below 100.
        server.hold("progress")
        val download = enqueue("progress")
        assertEquals(server.url("progress"), download.mediaURL)

        // The progress reporter sends the half-fetched download to the listener.
        val halfway = await("progress report") {
            recorder.events.firstOrNull { it.id == "progress" && it.state == DownloadState.DOWNLOADING && it.progress > 0f }
        }
        assertTrue(halfway.progress < 100f)
        server.letGo("progress")

        // Once the segment is released, the COMPLETED event must report 100 % progress.
        assertEquals(100f, await("completion") { recorder.saw("progress", DownloadState.COMPLETED) }.progress)
    }

    @Test
    fun progressiveDownloadCompletesAndIsListed() {
        // MediaType.OTHER makes this a single-file MP3 download instead of a DASH download.
        enqueue("song", server.mp3("song"), MediaType.OTHER)

        assertEquals(100f, await("completion") { recorder.saw("song", DownloadState.COMPLETED) }.progress)
        assertTrue(manager.allDownloads.any { it.id == "song" && it.mediaURL == server.mp3("song") })
    }

    @Test
    fun pausedDownloadResumesToCompletion() {
        server.hold("pause")
        val download = enqueue("pause")

        // The pause comes while the stream is held, so the download cannot finish before it is
        // paused.
        manager.pauseDownload(download)
        assertTrue(await("pause") { recorder.saw("pause", DownloadState.PAUSED) }.progress < 100f)

        // The segment is released before the resume, so the resumed fetch of seg2 does not block.
        server.letGo("pause")
        manager.resumeDownload(download)
        await("completion after resume") { recorder.saw("pause", DownloadState.COMPLETED) }
    }

    @Test
    fun downloadsAreListedAndFoundById() {
        completed("listed")

        assertTrue(manager.allDownloads.any { it.id == "listed" && it.state == DownloadState.COMPLETED })
        assertEquals(server.url("listed"), manager.getDownloadById("listed")?.mediaURL)
        // An id that was never enqueued gives null, not an exception.
        assertNull(manager.getDownloadById("never-enqueued"))
    }

    @Test
    fun purgedDownloadIsRemoved() {
        val download = completed("purged")

        // The test waits for the purge call and then separately for the onDownloadRemoved
        // callback.
        scope.async { manager.purgeDownload(download) }.await("purge")
        await("removal") { recorder.removed.firstOrNull { it == "purged" } }
        assertNull(manager.getDownloadById("purged"))
        // Once the download is purged, its media URL has a stored expiry of 0.
        assertEquals(0L, manager.retrieveLicenseExpiry(download.mediaURL))
    }

    @Test
    fun expiredDownloadIsPurgedByTheExpiryWorker() {
        // The synchronous executor runs WorkManager jobs as soon as they are enqueued, so the
        // expiry worker runs inside this test.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // The setting belongs to the shared manager, so the finally block turns it off again for
        // later tests.
        manager.updateDownloadsAutoPurgeOnExpiry(true)
        try {
            // A clear download's licence has no time left, so it expires as it completes.
            completed("expired")
            await("purge by the expiry worker") { recorder.removed.firstOrNull { it == "expired" } }
            assertNull(manager.getDownloadById("expired"))
        } finally {
            manager.updateDownloadsAutoPurgeOnExpiry(false)
        }
    }

    @Test
    fun licenceCallsOnAClearDownloadSucceedWithoutLicenceData() {
        val download = completed("clear")

        val info = scope.async { manager.requestLicenseInfo(download) }.await("licence info")
        // A download with no DRM reports licence info of (0, 0).
        assertEquals(LicenseInfo(0, 0), (info as Result.Success).value)
        // With no licence time left, the stored expiry is the download's start.
        assertTrue(manager.retrieveLicenseExpiry(download.mediaURL) in 1..System.currentTimeMillis())
        // With no licence, the remaining playback time is 0.
        assertEquals(0L, manager.retrievePlaybackRemaining(download.mediaURL))

        // The renewal must succeed and must also trigger onDownloadExpiryChanged for this
        // download.
        assertTrue(scope.async { manager.renewLicense(download) }.await("renewal") is Result.Success)
        await("expiry change") { recorder.expiryChanged.firstOrNull { it == "clear" } }
        assertTrue(scope.async { manager.purgeLicense(download) }.await("licence purge") is Result.Success)
    }

    @Test
    fun secondCreateAndLicenceCallsTheManagerCannotServeAreRefused() {
        // A process may hold only one manager, and shared() has already created it, so a second
        // create is refused.
        assertThrows(IllegalStateException::class.java) {
            DownloadManager.create(RuntimeEnvironment.getApplication(), drmDelegate = object : DRMDelegate {})
        }

        server.hold("unfinished")
        val unfinished = enqueue("unfinished")
        // The held download is not finished yet, and renewing its licence is refused.
        assertThrows(IllegalStateException::class.java) { runBlocking { manager.renewLicense(unfinished) } }
        // This Download forwards every member to a real one but is a separate object, and
        // purgeLicense refuses it.
        val foreign = object : Download by unfinished {}
        assertThrows(IllegalStateException::class.java) { runBlocking { manager.purgeLicense(foreign) } }
        // The held download is released and allowed to finish, so it does not stay pending in the
        // shared manager for later tests.
        server.letGo("unfinished")
        await("completion") { recorder.saw("unfinished", DownloadState.COMPLETED) }
    }

    companion object {
        /**
         * A single IO scope for every test's enqueue and licence calls.
         */
        private val scope = CoroutineScope(Dispatchers.IO)
        private var instance: DownloadManager? = null

        /**
         * A static 4 s presentation of two 2 s segments. The relative segment URLs resolve under
         * the manifest's directory, which is the path the gates match.
         */
        private val MANIFEST = """<?xml version="1.0"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" mediaPresentationDuration="PT4S" minBufferTime="PT1S">
              <Period><AdaptationSet mimeType="audio/mp4" codecs="mp4a.40.2" lang="en">
                <Representation id="audio" bandwidth="64000" audioSamplingRate="44100">
                  <SegmentList timescale="1" duration="2"><SegmentURL media="seg1.m4s"/><SegmentURL media="seg2.m4s"/></SegmentList>
                </Representation>
              </AdaptationSet></Period>
            </MPD>"""
        /**
         * The same fixed body is served for every segment request.
         */
        private val SEGMENT = ByteArray(2_048) { it.toByte() }

        /**
         * The manager is built only on the first call; every later call returns the stored
         * instance.
         */
        private fun shared(): DownloadManager = instance ?: run {
            val app = RuntimeEnvironment.getApplication()
            // Robolectric's network is up but not validated, which the NETWORK requirement asks for.
            val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Gives the active network both the INTERNET and the VALIDATED capabilities.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also {
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                })
            DownloadManager.create(app, drmDelegate = object : DRMDelegate {}).also {
                instance = it
                val deadline = System.currentTimeMillis() + 10_000
                // The test pumps the main looper until the manager reports that it is initialized,
                // and gives up after 10 s of wall-clock time.
                while (!it.isInitialized) {
                    check(System.currentTimeMillis() < deadline) { "the download manager did not initialize" }
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(10)
                }
            }
        }
    }
}
