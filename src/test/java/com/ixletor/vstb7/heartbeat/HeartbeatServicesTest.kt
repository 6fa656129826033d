/*
 * Calls the heartbeat and stream-concurrency services from `HeartbeatFactory` directly against a
 * local `PlatformServerFixture`, without a player. Heartbeat tokens come from the same playback
 * authorization the app uses, while the services sign their calls with the fixture's platform
 * authorizer. The tests check putting and deleting a stream, the current program window of a live
 * channel, a regional blackout, and a heartbeat sent with another content's token.
 */
package com.ixletor.vstb7.heartbeat

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.heartbeat.model.HeartbeatAction
import com.ixletor.vstb7.platform.PlatformServerFixture
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.event.BlackoutAction
import com.ixletor.vstb7.util.iso8601UTCDateToEpochTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HeartbeatServicesTest {
    private val fixture = PlatformServerFixture()
    private val authorizer = fixture.platformAuthorizer()

    @After
    fun tearDown() = fixture.close()

    /** Authorizes [contentId] for playback as the app does and gives the heartbeat token that comes with it. */
    private fun heartbeatToken(contentId: String): String = runBlocking {
        val asset = PlatformAsset(contentId, MediaType.HLS, ConsumptionType.LIVE, "channel", DrmType.NONE)
        (fixture.contentAuthorizer().authorizePlayback(asset, null) as Result.Success).value.heartbeatToken!!
    }

    /**
     * Every service here reports for device-a, the device whose stream record the tests look up.
     */
    private fun heartbeatService(contentId: String): HeartbeatService =
        HeartbeatFactory.createHeartbeatService(contentId, "device-a", fixture.baseUrl, authorizer)

    @Test
    fun streamConcurrencyServicePutsAndDeletesTheStream() = runBlocking {
        val service = HeartbeatFactory.createStreamConcurrencyService(fixture.baseUrl, authorizer)

        // A successful put records the stream for user-1 under device-a with the given content id.
        assertTrue(service.putStream("device-a", "news-live-1", "channel") is Result.Success)
        assertEquals("news-live-1", fixture.server.streams["user-1"]?.get("device-a")?.contentId)
        assertTrue(service.deleteStream("device-a") is Result.Success)
        assertTrue(fixture.server.streams["user-1"]!!.isEmpty())
        // Deleting a stream that is already gone fails, and the server's own code is kept as the
        // internal error.
        assertEquals(40405, (service.deleteStream("device-a") as Result.Failure).value.internalError?.errorCode)
    }

    @Test
    fun heartbeatServiceGetsTheLiveChannelsCurrentProgram() = runBlocking {
        // Sends an offset of 5000 ms with the heartbeat.
        val response = (heartbeatService("news-live-1").heartbeat(heartbeatToken("news-live-1"), 5000) as Result.Success).value!!

        assertEquals(HeartbeatAction.CONTINUE, response.heartbeatAction)
        assertNull(response.blackoutAction)
        val start = iso8601UTCDateToEpochTime(response.programStartTime!!)
        // The program window is exactly 30 minutes, which is 1,800,000 ms.
        assertEquals(30 * 60_000L, iso8601UTCDateToEpochTime(response.programEndTime!!) - start)
        // The current time falls inside the program, meaning at or after its start and less than
        // 30 minutes past it.
        assertTrue(System.currentTimeMillis() - start in 0 until 30 * 60_000L)
        // The heartbeat also leaves a stream record for device-a.
        assertEquals("news-live-1", fixture.server.streams["user-1"]?.get("device-a")?.contentId)
    }

    @Test
    fun heartbeatServiceGetsTheBlackoutOfTheCallersRegion() = runBlocking {
        val response = (heartbeatService("sports-live-1").heartbeat(heartbeatToken("sports-live-1")) as Result.Success).value!!

        assertEquals(BlackoutAction.DENY, response.blackoutAction)
        // The blackout URL is built from the base URL and the content id.
        assertEquals("${fixture.baseUrl}/blackout/sports-live-1", response.blackoutUrl)
    }

    @Test
    fun heartbeatWithATokenForOtherContentIsAPlatformServiceFailure() = runBlocking {
        // The token was issued for sports-live-1 but is sent to the news-live-1 service. The
        // failure carries both an outer code and the server's inner code.
        val error = (heartbeatService("news-live-1").heartbeat(heartbeatToken("sports-live-1")) as Result.Failure).value

        assertEquals(131334, error.errorCode)
        assertEquals(40104, error.internalError?.errorCode)
    }
}
