/*
 * Plays local media through real players attached to analytics playback sessions, and checks what
 * the New Relic, NPAW, Datazoom and Conviva reporters record. A local HTTP server serves a
 * 10-second clip, a VAST document pointing at a 4-second ad, and an empty JSON answer for the
 * Conviva gateway. Every other path gets 404, which the error test relies on. Each test creates a
 * session from the fixture with chosen reporters, starts a playback session with a request,
 * attaches a player, drives it, and polls the main looper with `runMainLooperUntil`. Stopping the
 * playback session is what closes the NPAW adapter and the Datazoom context.
 */
package com.ixletor.vstb7.analytics.session.playback

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.analytics.AnalyticsFixture
import com.ixletor.vstb7.analytics.model.MiscellaneousContent
import com.ixletor.vstb7.analytics.model.PlaybackRequest
import com.ixletor.vstb7.analytics.model.PlayerStreamType
import com.ixletor.vstb7.analytics.provider.conviva.ConvivaConfiguration
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ima.IMAAdsPlayerFactory
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import com.npaw.NpawPluginProvider
import io.datazoom.sdk.Datazoom
import io.datazoom.sdk.DzAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackSessionTest {
    /**
     * This is set only by the error test.
     */
    private var errorListener: Player.Listener? = null

    private val fixture = AnalyticsFixture()
    /**
     * The `/vast.xml` branch calls `server.url` inside the server's own handler. That works
     * because the handler runs only when a request arrives, after the property has been
     * initialized.
     */
    private val server: LocalHttpServer = LocalHttpServer {
        when (it.requestURI.path) {
            "/clip.mp3" -> it.respond(200, TestMedia.mp3(10), "audio/mpeg")
            "/vast.xml" -> it.respond(200, vast(server.url("/ad.mp3")), "application/xml")
            "/ad.mp3" -> it.respond(200, TestMedia.mp3(4), "audio/mpeg")
            "/conviva" -> it.respond(200, "{}")
            else -> it.respond(404, "missing", "text/plain")
        }
    }
    /**
     * Points Conviva's gateway at the local server, which answers `{}`, so the Conviva reporter
     * makes no outside calls.
     */
    private val conviva = ConvivaConfiguration(customerKey = "conviva-key", appContext = fixture.app)
        .apply { gatewayURL = server.url("/conviva") }
    /**
     * One VOD request with content id clip-7, shared by the tests that do not need their own
     * content.
     */
    private val request = PlaybackRequest(MiscellaneousContent("clip-7", "clip", "Weather", "prov1001", PlayerStreamType.VOD))

    @After
    fun tearDown() = server.close()

    /**
     * A VAST 3.0 document with a single inline linear creative of four seconds whose media file is
     * `adUrl`. The four seconds match the 4-second mp3 served for the ad and the adStop playhead
     * of about 4.0 that one test expects.
     */
    private fun vast(adUrl: String) = """<VAST version="3.0"><Ad id="pre-1"><InLine><AdSystem>local</AdSystem><AdTitle>Pre-roll</AdTitle>
        <Creatives><Creative id="c1"><Linear><Duration>00:00:04</Duration><MediaFiles><MediaFile type="audio/mpeg">$adUrl</MediaFile></MediaFiles></Linear></Creative></Creatives>
        </InLine></Ad></VAST>"""

    /**
     * Any path on the local server, played as `MediaType.OTHER`, since the served files are plain
     * mp3.
     */
    private fun player(path: String): Player =
        PlayerBuilder().mediaURL(server.url(path)).mediaType(MediaType.OTHER).build(fixture.app)

    /**
     * Event names from the most recently created NPAW video adapter, meaning the one for the
     * latest session. The `!!` throws if no NPAW plugin instance exists.
     */
    private fun npawEvents() = NpawPluginProvider.getInstance()!!.videoAdapters.last().events.map { it.first }

    @Test
    fun aPlaybackSessionReportsStartStateChangesAndStopToEachReporter() {
        val session = fixture.session(listOf(fixture.newRelic, fixture.npaw, fixture.datazoom, conviva))
        val playbackSession = session.createPlaybackSession()
        playbackSession.start(request)
        val player = player("/clip.mp3")
        playbackSession.attachPlayer(player)

        player.play()
        // The wait covers both the STARTED state and NPAW's `playback_request`, since the
        // reporter's event may arrive after the state change.
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED && npawEvents().contains("playback_request") })
        // `single` asserts that exactly one Datazoom context is open while playing. At this point
        // it holds only the request event.
        val datazoomContext = Datazoom.contexts.single()
        assertEquals(listOf("playback_request"), datazoomContext.events.map { it.first })
        assertEquals("clip-7", datazoomContext.metadata["content_id"])
        player.pause()
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.PAUSED && npawEvents().contains("pause") })
        player.stop()
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE })
        // A null error means a normal stop. After it, the NPAW adapter is destroyed and no
        // Datazoom context is left.
        playbackSession.stop(null)

        // Every listed New Relic event has to carry the content id of the request.
        for (event in listOf("PLAYBACK_START", "PLAYBACK_PREPARED", "PLAYBACK_STARTED", "PLAYBACK_PAUSED", "PLAYBACK_STOPPED")) {
            assertTrue(event, fixture.newRelicEvent(event)?.contains("contentID=clip-7") == true)
        }
        // Only the first three NPAW events are fixed, and later ones such as a stop may follow.
        assertEquals(listOf("start", "playback_request", "pause"), npawEvents().take(3))
        assertTrue(NpawPluginProvider.getInstance()!!.videoAdapters.last().isDestroyed)
        assertTrue(Datazoom.contexts.isEmpty())
    }

    @Test
    fun aCopiedContentIsReportedWithItsOwnFieldsAndLeavesTheOriginalAsItWas() {
        val session = fixture.session(listOf(fixture.npaw))
        val clip = MiscellaneousContent("clip-7", "clip", "Weather", "prov1001", PlayerStreamType.VOD, genre = "news")
        // `copy` gives a second content with its own id and a null genre. The two adapters'
        // options show that each session reports its own fields, and that the original still has
        // genre "news".
        val next = clip.copy(id = "clip-9", genre = null)

        session.createPlaybackSession().start(PlaybackRequest(clip))
        session.createPlaybackSession().start(PlaybackRequest(next))
        // These are the two adapters created by the two starts just above, in order.
        val options = NpawPluginProvider.getInstance()!!.videoAdapters.takeLast(2).map { it.options }
        assertEquals(listOf("clip-7", "clip-9"), options.map { it.contentId })
        assertEquals(listOf("news", null), options.map { it.contentGenre })
    }

    @Test
    fun anAdAndItsBreakAreReportedToNpawAsTheyEnd() {
        val session = fixture.session(listOf(fixture.npaw))
        val playbackSession = session.createPlaybackSession()
        playbackSession.start(request)
        // The IMA composed player plays the VAST pre-roll before the clip. The ad request points
        // at the local VAST document.
        val player = IMAAdsPlayerFactory.imaAdComposedPlayerWith(player("/clip.mp3"), CSAIAdsRequest(adTagUrl = server.url("/vast.xml")))
        playbackSession.attachPlayer(player)

        player.play()
        // `adBreakStop` is the last ad event awaited, so the ad and its break have both ended by
        // now.
        assertTrue(runMainLooperUntil { npawEvents().contains("adBreakStop") })
        // `toMap` keeps the last parameters per event name, which is enough here because each ad
        // event is read only once.
        val params = NpawPluginProvider.getInstance()!!.videoAdapters.last().events.toMap()
        // A tolerance of 0.1 around the four-second ad allows for where the playhead was sampled.
        assertEquals(4.0, params["adStop"]!!["playhead"]!!.toDouble(), 0.1)
        // A pre-roll break with one ad expected and one ad given.
        assertEquals(mapOf("position" to "PRE", "expectedAds" to "1", "givenAds" to "1"), params["adBreakStop"])
        player.stop()
        playbackSession.stop(null)
    }

    /**
     * `/missing.mp3` gets a 404 from the server, so playback fails with a player error.
     */
    @Test
    fun aPlayerErrorAndAStopWithAnErrorAreReported() {
        val session = fixture.session(listOf(fixture.newRelic, fixture.npaw, fixture.datazoom))
        val playbackSession = session.createPlaybackSession()
        playbackSession.start(request)
        val player = player("/missing.mp3")
        playbackSession.attachPlayer(player)
        var playerError: Error? = null
        var datazoomContext: DzAdapter? = null
        // Held in a field, as the player keeps its listeners weakly.
        errorListener = object : Player.Listener {
            // Captures the Datazoom context while it still exists, because stopping the session
            // removes it from `Datazoom.contexts`.
            override fun onRawPlayerReady() {
                datazoomContext = Datazoom.contexts.lastOrNull()
            }

            override fun onError(error: Error) {
                playerError = error
            }
        }
        player.addListener(errorListener!!)

        player.play()
        assertTrue(runMainLooperUntil { playerError != null })
        val newRelicError = fixture.newRelicEvent("ERROR")
        // The message lists every New Relic event, so a failure shows what was recorded instead.
        assertNotNull(fixture.newRelicEvents().toString(), newRelicError)
        assertTrue(newRelicError, newRelicError!!.contains("errorType=PLAYBACK_ERROR"))

        // Passing the player's own error to `stop` makes NPAW end with `playback_error`, and makes
        // Datazoom's last event carry the same message.
        playbackSession.stop(playerError)
        assertEquals("playback_error", npawEvents().last())
        val datazoomEvents = datazoomContext!!.events
        assertEquals(listOf("playback_request", "playback_error"), datazoomEvents.map { it.first })
        assertEquals(playerError!!.errorMessage, datazoomEvents.last().second["error_message"])
    }
}
