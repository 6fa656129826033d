/*
 * Plays a client-side ad break and then content, using a local HTTP server that serves a VAST
 * document, a 4 s ad and 20 s of content. The server's handler refers back to `server` so that the
 * VAST body can point its media file at the same server. A content player from PlayerBuilder is
 * wrapped by the IMA ads factory, and a listener records ad events. The test checks the order of
 * those events and that content plays once the break is over.
 */
package com.ixletor.vstb7.player.ima

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdProgressInfo
import com.ixletor.vstb7.player.ima.model.csai.CSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IMAAdsPlayerTest {

    /**
     * Builds a VAST 3.0 response with one inline ad whose single linear creative lasts 4 s and
     * whose only media file is adUrl.
     */
    private fun vast(adUrl: String) = """<VAST version="3.0"><Ad id="pre-1"><InLine><AdSystem>local</AdSystem><AdTitle>Pre-roll</AdTitle>
        <Creatives><Creative id="c1"><Linear><Duration>00:00:04</Duration><MediaFiles><MediaFile type="audio/mpeg">$adUrl</MediaFile></MediaFiles></Linear></Creative></Creatives>
        </InLine></Ad></VAST>"""

    @Test
    fun clientSideAdBreakIsReportedWithProgressAndContentResumesAfterIt() {
        // lateinit lets the handler lambda capture `server` before the constructor returns; the
        // handler only runs on a request, and by then the variable is set.
        lateinit var server: LocalHttpServer
        server = LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/vast.xml" -> exchange.respond(200, vast(server.url("/ad.mp3")), "application/xml")
                "/ad.mp3" -> exchange.respond(200, TestMedia.mp3(4), "audio/mpeg")
                else -> exchange.respond(200, TestMedia.mp3(20), "audio/mpeg")
            }
        }
        // `use` closes the server when the block ends, even if an assertion throws.
        server.use {
            val events = mutableListOf<String>()
            // Each callback appends a label in arrival order; the error label carries the message
            // so that a failure shows up in the assertion text.
            val listener = object : AdEventListener {
                override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) { events += "break start" }
                override fun onAdPlaybackProgress(adProgresInfo: AdProgressInfo) { events += "progress" }
                override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) { events += "break end" }
                override fun onAdError(error: Error) { events += "error ${error.errorMessage}" }
            }
            val content = PlayerBuilder().mediaURL(server.url("/content.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            val player = IMAAdsPlayerFactory.imaAdComposedPlayerWith(content, CSAIAdsRequest(adTagUrl = server.url("/vast.xml")))
            player.registerAdListener(listener)
            player.play()

            assertTrue("events: $events", runMainLooperUntil { "break end" in events })
            // The break start must come before any progress or error event.
            assertEquals("break start", events.first())
            assertTrue("events: $events", "progress" in events)
            // Being past 1 s of window time while not in an ad shows that content really moved
            // forward after the break, rather than stopping at the break's end.
            assertTrue(runMainLooperUntil { !player.isPlayingAd && player.playbackState == PlaybackState.STARTED && player.currentTimeInWindowMs > 1_000 })
            player.unregisterAdListener(listener) // keeps the weakly held listener reachable until here
        }
    }
}
