/*
 * Plays live HLS channels authorized against a local `PlatformServerFixture`, with heartbeat
 * managers made by `HeartbeatFactory`. It checks the heartbeat cadence, stream records, blackouts,
 * the stream limit and the end of a live program. `playWithHeartbeat` authorizes the asset to get
 * a content URL and heartbeat token, builds a composable player, registers the shared listener,
 * and passes the token and player to a factory lambda. The default variant also starts playback.
 * The listener collects errors and timeline events into concurrent lists. `streams` reads the
 * server's per-device records for user-1 on every access, so tests poll it until it changes.
 */
package com.ixletor.vstb7.heartbeat

import android.os.SystemClock
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.heartbeat.model.HeartbeatConfiguration
import com.ixletor.vstb7.heartbeat.model.HeartbeatResponse
import com.ixletor.vstb7.platform.PlatformServerFixture
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.ComposablePlayer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.composablePlayerWith
import com.ixletor.vstb7.player.event.Action
import com.ixletor.vstb7.player.event.StreamTimelineEvent
import com.ixletor.vstb7.player.event.StreamTimelineMetadata
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.util.epochTimeToIso8601UTCDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platformserver.PlatformServer
import com.ixletor.vstb7.player.model.MediaType as PlayerMediaType

@RunWith(RobolectricTestRunner::class)
class HeartbeatManagerTest {
    /**
     * Closed after each test in `tearDown`.
     */
    private val fixture = PlatformServerFixture()
    private val authorizer = fixture.platformAuthorizer()
    /**
     * These are concurrent lists because player callbacks may append while the test thread reads
     * them in polling lambdas.
     */
    private val errors = CopyOnWriteArrayList<Error>()
    private val events = CopyOnWriteArrayList<Pair<StreamTimelineEvent, Action>>()
    /**
     * A getter, so each read sees the server's current records. It is an empty map when user-1 has
     * none.
     */
    private val streams get() = fixture.server.streams["user-1"].orEmpty()

    /** Held here, as the player keeps its listeners weakly. */
    private val listener = object : Player.Listener {
        override fun onError(error: Error) {
            errors += error
        }

        override fun onEventReceived(streamTimelineEvent: StreamTimelineEvent, suggestedAction: Action, streamTimelineMetadata: StreamTimelineMetadata?) {
            events += streamTimelineEvent to suggestedAction
        }
    }

    @After
    fun tearDown() = fixture.close()

    /** The live channel [contentId] authorized and played as the app does, with a heartbeat manager made by [manager]. */
    private fun playWithHeartbeat(contentId: String, manager: (String, ComposablePlayer) -> HeartbeatManager): Pair<ComposablePlayer, HeartbeatManager> {
        val asset = PlatformAsset(contentId, MediaType.HLS, ConsumptionType.LIVE, "channel", DrmType.NONE)
        // The cast throws if authorization fails. The `!!` on `heartbeatToken` below needs a live
        // asset's authorization to include a token.
        val token = runBlocking { (fixture.contentAuthorizer().authorizePlayback(asset, null) as Result.Success).value }
        val player = composablePlayerWith(PlayerBuilder().mediaURL(token.contentURL).mediaType(PlayerMediaType.HLS)
            .build(RuntimeEnvironment.getApplication()))
        player.addListener(listener)
        return player to manager(token.heartbeatToken!!, player)
    }

    /**
     * Both URLs are the fixture's base URL, and heartbeats are synced every 1000 ms. Playback is
     * started here, unlike in the custom-factory variant.
     */
    private fun playWithHeartbeat(contentId: String) = playWithHeartbeat(contentId) { heartbeatToken, player ->
        val configuration = HeartbeatConfiguration(fixture.baseUrl, fixture.baseUrl, heartbeatSyncIntervalMs = 1000)
        HeartbeatFactory.createHeartbeatManager(contentId, "device-a", heartbeatToken, configuration, authorizer, player)
    }.also { it.first.play() }

    @Test
    fun heartbeatsGoAtTheIntervalWhilePlayingAndTheStreamIsRecordedFromPlayToStop() {
        val (player, manager) = playWithHeartbeat("news-live-1")
        val sentAt = CopyOnWriteArrayList<Long>()
        val service = manager.heartbeatService!!
        // Wraps the real service so that every call still reaches the server, and each call's
        // uptime is recorded once it returns.
        manager.heartbeatService = object : HeartbeatService {
            override suspend fun heartbeat(heartbeatToken: String, offsetMs: Long?): Result<HeartbeatResponse?, Error> =
                service.heartbeat(heartbeatToken, offsetMs).also { sentAt += SystemClock.uptimeMillis() }
        }

        // `"device-a" in streams` means the manager has recorded this device's stream on the
        // server.
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED && "device-a" in streams })
        assertTrue(runMainLooperUntil { sentAt.size >= 3 })
        // Each gap between consecutive heartbeats must be at least the 1000 ms interval. For
        // example, times 0, 1000 and 2010 pass, but 0, 1000 and 1900 do not.
        assertTrue("heartbeats at $sentAt", sentAt.zipWithNext { a, b -> b - a }.all { it >= 1000 })
        player.stop()
        // Stopping the player also removes the stream record from the server.
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE && streams.isEmpty() })
        val stoppedAt = SystemClock.uptimeMillis()
        // Waits one second so that any heartbeat already in flight at stop can finish before the
        // count is taken.
        runMainLooperUntil { SystemClock.uptimeMillis() > stoppedAt + 1000 }
        val sent = sentAt.size
        // Three more seconds would allow about three heartbeats at the 1000 ms interval, so an
        // unchanged count shows that heartbeats stopped.
        runMainLooperUntil { SystemClock.uptimeMillis() > stoppedAt + 4000 }
        assertEquals(sent, sentAt.size)
    }

    @Test
    fun aBlackoutFromTheServerStopsThePlayerWithItsError() {
        // The server blacks out sports-live-1 for this caller, as `HeartbeatServicesTest` shows
        // with a DENY blackout action.
        val (player, _) = playWithHeartbeat("sports-live-1")

        assertTrue(runMainLooperUntil { events.any { it.first == StreamTimelineEvent.BLACKOUT } && errors.isNotEmpty() })
        // The expected code is 1025 with the 0x20000 bit set, which is 1025 + 131072 = 132097.
        assertEquals(1025 or 0x20000, errors.first().errorCode)
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE && streams.isEmpty() })
    }

    @Test
    fun aStreamPastTheUsersStreamLimitAbortsThePlayer() {
        // Two other devices already stream for user-1 before device-a starts.
        fixture.server.record("user-1", "device-b", PlatformServer.Stream("news-live-1", null))
        fixture.server.record("user-1", "device-c", PlatformServer.Stream("news-live-1", null))
        playWithHeartbeat("news-live-1")

        assertTrue(runMainLooperUntil { errors.isNotEmpty() })
        assertEquals(4194828, errors.first().errorCode)
        // The message names device-a's stream record, and the other devices' records are left in
        // place.
        assertTrue(errors.first().errorMessage, errors.first().errorMessage.endsWith("stream record for device-a"))
        assertEquals(setOf("device-b", "device-c"), streams.keys)
    }

    @Test
    fun theEndOfALiveChannelsProgramStopsThePlayerToStartTheNext() {
        // The program ended an hour ago and started 30 minutes before that, so its end time is
        // already past when playback starts.
        val hourAgo = System.currentTimeMillis() - 3_600_000
        // This factory passes only the endpoint URL, together with the program's start and end
        // times as ISO 8601 UTC strings.
        val (player, _) = playWithHeartbeat("news-live-1") { heartbeatToken, player ->
            HeartbeatFactory.createHeartbeatManager("news-live-1", "device-a", heartbeatToken, HeartbeatConfiguration(heartbeatEndPointURL = fixture.baseUrl),
                authorizer, player, liveStartTime = epochTimeToIso8601UTCDate(hourAgo - 1_800_000), liveEndTime = epochTimeToIso8601UTCDate(hourAgo))
        }
        // The custom-factory variant does not start playback, so the test starts it here.
        player.play()

        // The end of the program is reported with the START_PLAYBACK action, and the player is
        // then stopped back to IDLE.
        assertTrue("events $events", runMainLooperUntil { StreamTimelineEvent.LIVE_PROGRAM_END to Action.START_PLAYBACK in events })
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE })
    }
}
