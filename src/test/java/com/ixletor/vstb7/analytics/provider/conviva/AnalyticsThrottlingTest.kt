package com.ixletor.vstb7.analytics.provider.conviva

import com.ixletor.vstb7.analytics.model.analyticsThrottler.AnalyticsThrottlerConfiguration
import com.ixletor.vstb7.analytics.provider.conviva.internal.ConvivaSessionManager
import com.ixletor.vstb7.platform.PlatformServerFixture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The playback-monitoring thresholds the throttler service hands out, fetched from the replacement platform server. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsThrottlingTest {
    private val fixture = PlatformServerFixture()

    @After
    fun tearDown() = fixture.close()

    private fun fetch(qoe: Any?, url: String = "${fixture.baseUrl}/analytics/throttler") {
        fixture.server.qualityOfExperience = qoe
        ConvivaSessionManager.livePlaybackMonitorThreshold = UNSET
        ConvivaSessionManager.vodPlaybackMonitorThreshold = UNSET
        ConvivaSessionManager.fetchThrottlerDetails(
            AnalyticsThrottlerConfiguration(fixture.platformAuthorizer(), fixture.platformClient, url)
        )
        val deadline = System.currentTimeMillis() + 5000
        while (ConvivaSessionManager.vodPlaybackMonitorThreshold == UNSET && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
    }

    @Test
    fun thresholdsAreTheServersSecondsInMilliseconds() {
        fetch(mapOf("enable" to true, "threshold" to mapOf("vod" to 30, "live" to 60)))
        assertEquals(30000L, ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(60000L, ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    @Test
    fun trackingTurnedOffByTheServerStopsMonitoringAtOnce() {
        fetch(mapOf("enable" to false))
        assertEquals(0L, ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(0L, ConvivaSessionManager.livePlaybackMonitorThreshold)
        assertEquals(false, shouldEnableReporting(false, ConvivaSessionManager.livePlaybackMonitorThreshold,
            ConvivaSessionManager.vodPlaybackMonitorThreshold))
    }

    @Test
    fun missingThresholdsMeanNoLimit() {
        fetch(mapOf("enable" to true, "threshold" to mapOf("live" to 45)))
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertEquals(45000L, ConvivaSessionManager.livePlaybackMonitorThreshold)

        fetch(mapOf("enable" to true))
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertNull(ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    @Test
    fun aFailedFetchLeavesNoThreshold() {
        fetch(mapOf("enable" to false), url = "${fixture.baseUrl}/analytics/unknown")
        assertNull(ConvivaSessionManager.vodPlaybackMonitorThreshold)
        assertNull(ConvivaSessionManager.livePlaybackMonitorThreshold)
    }

    private companion object {
        const val UNSET = -1L
    }
}
