/*
 * Tests how the throttler configuration fetched from PlatformServerFixture's server sets
 * ConvivaSessionManager's live and VOD playback-monitor thresholds. fetch sets the server's
 * quality-of-experience answer, resets both thresholds to UNSET, starts a fetch and polls until
 * the VOD threshold changes. The server's seconds become milliseconds, a disabled answer gives 0,
 * and a missing value or a failed fetch gives null. One test runs the fetch through an application
 * session instead, where a periodic WorkManager job fetches again once its period is met.
 */
package com.ixletor.vstb7.analytics.provider.conviva

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixletor.vstb7.analytics.AnalyticsFixture
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaAnalyticsReporter
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.platform.PlatformServerFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback-monitoring thresholds the throttler service hands out, fetched from the replacement platform server. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsThrottlingTest {
    /**
     * A new platform server for each test, closed in tearDown.
     */
    private val fixture = PlatformServerFixture()

    @After
    fun tearDown() = fixture.close()

    /**
     * through defaults to the manager's direct fetch. A test can pass
     * session::initializeAnalyticsThrottling to go through the session instead.
     */
    private fun fetch(qoe: Any?, url: String = "${fixture.baseUrl}/analytics/throttler",
                      through: (AnalyticsThrottlerConfiguration) -> Unit = ConvivaSessionManager::fetchThrottlerDetails) {
        fixture.server.qualityOfExperience = qoe
        // The thresholds are shared static state. Resetting them to UNSET keeps values from
        // earlier tests out and lets the wait detect this fetch's result.
        ConvivaSessionManager.livePlaybackMonitorThreshold = UNSET
        ConvivaSessionManager.vodPlaybackMonitorThreshold = UNSET
        through(AnalyticsThrottlerConfiguration(fixture.platformAuthorizer(), fixture.platformClient, url, analyticsThrottlerSyncInterval = 15))
        // Only the VOD threshold is watched. Because null also differs from UNSET, a fetch that
        // leaves no VOD threshold still ends the wait. After five seconds the wait gives up
        // without failing.
        waitUntil { ConvivaSessionManager.vodPlaybackMonitorThreshold != UNSET }
    }

    /**
     * Returns the condition's final value so callers can assert on it; it never throws on timeout.
     */
    private fun waitUntil(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return condition()
    }

    @Test
    fun throttlingTurnsConvivaPlaybackMonitoringDownWhenTheServerSaysSo() {
        val analytics = AnalyticsFixture()
        // The synchronous executor runs enqueued work on the calling thread, so the state of that
        // work can be read at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(analytics.app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // gatewayURL points Conviva at the fixture's server.
        val conviva = ConvivaConfiguration(customerKey = "conviva-key", appContext = analytics.app).apply { gatewayURL = fixture.baseUrl }
        val session = analytics.session(listOf(conviva))
        // An answer with enable false gives 0 for both thresholds.
        fetch(mapOf("enable" to false), through = session::initializeAnalyticsThrottling)
        assertEquals(0L, ConvivaSessionManager.vodPlaybackMonitorThreshold)
        // Initializing throttling through the session also schedules a unique periodic job named
        // periodic_throttle_fetcher; exactly one entry must exist, and it is enqueued.
        val fetcher = WorkManager.getInstance(analytics.app).getWorkInfosForUniqueWork("periodic_throttle_fetcher").get()
        assertEquals(WorkInfo.State.ENQUEUED, fetcher.single().state)

        val playbackSession = session.createPlaybackSession()
        playbackSession.start(PlaybackRequest(MiscellaneousContent("clip-7", "clip", "Weather", "prov1001", PlayerStreamType.VOD)))
        // Reads the private reporter and its shouldEnableConvivaForSession flag by reflection, so
        // renaming either field breaks this test.
        val reporter = playbackSession.javaClass.getDeclaredField("convivaAnalyticsReporter").apply { isAccessible = true }
            .get(playbackSession) as ConvivaAnalyticsReporter
        val monitored = ConvivaAnalyticsReporter::class.java.getDeclaredField("shouldEnableConvivaForSession")
            .apply { isAccessible = true }
        // With the VOD threshold at 0, the VOD playback started above has Conviva monitoring
        // turned off.
        assertEquals(false, monitored.get(reporter))

        // The scheduled fetcher refreshes the thresholds once a period has passed.
        fixture.server.qualityOfExperience = mapOf("enable" to true, "threshold" to mapOf("vod" to 30))
        // setPeriodDelayMet runs the periodic job now instead of after a real period. The job
        // fetches the new answer, so vod 30 seconds becomes 30000 ms.
        WorkManagerTestInitHelper.getTestDriver(analytics.app)!!.setPeriodDelayMet(fetcher.single().id)
        assertTrue(waitUntil { ConvivaSessionManager.vodPlaybackMonitorThreshold == 30000L })
    }

    @Test
    fun thresholdsAreTheServersSecondsInMilliseconds() {
        // 30 and 60 seconds times 1000 give 30000 and 60000 milliseconds.
        fetch(mapOf("enable" to true, "threshold" to mapOf("vod" to 30, "live" to 60)))
        assertEquals(30000L, ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(60000L, ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    @Test
    fun trackingTurnedOffByTheServerStopsMonitoringAtOnce() {
        fetch(mapOf("enable" to false))
        assertEquals(0L, ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(0L, ConvivaSessionManager.livePlaybackMonitorThreshold)
        // Given false and the two 0 thresholds, shouldEnableReporting returns false.
        assertEquals(false, shouldEnableReporting(false, ConvivaSessionManager.livePlaybackMonitorThreshold,
            ConvivaSessionManager.vodPlaybackMonitorThreshold))
    }

    @Test
    fun missingThresholdsMeanNoLimit() {
        // An enabled answer without a vod entry leaves vod null rather than 0, while live 45 gives
        // 45000.
        fetch(mapOf("enable" to true, "threshold" to mapOf("live" to 45)))
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(45000L, ConvivaSessionManager.livePlaybackMonitorThreshold)

        // With no threshold map at all, both thresholds become null.
        fetch(mapOf("enable" to true))
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertNull(ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    @Test
    fun aFailedFetchLeavesNoThreshold() {
        // The unknown path makes the fetch fail, so the enable false answer is never used and both
        // thresholds end up null instead of 0.
        fetch(mapOf("enable" to false), url = "${fixture.baseUrl}/analytics/unknown")
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertNull(ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    private companion object {
        /**
         * -1 marks a threshold that the current fetch has not yet written; no fetch in these tests
         * produces it.
         */
        const val UNSET = -1L
    }
}
