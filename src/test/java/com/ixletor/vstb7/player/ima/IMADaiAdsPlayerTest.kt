/*
 * Tests the server-side (DAI) ad player against a local HTTP server, which the IMA stream request
 * reaches through the DAI_URL_PROPERTY system property. Each test's handler answers the
 * stream-creation path with JSON giving a stream id, a manifest URL and ad breaks, and serves
 * audio for every other path. The build helper runs the asynchronous builder on the main
 * dispatcher and drives the looper until it has a result. The tests cover mapping stream time to
 * content time, listener removal, ad break tracking and a failed stream request. After each test
 * the property is cleared.
 */
package com.ixletor.vstb7.player.ima

import android.widget.FrameLayout
import androidx.media3.exoplayer.ExoPlayer
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.ima.model.ssai.SSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.live.LiveSSAIAdsRequest
import com.ixletor.vstb7.player.ima.model.ssai.vod.VodSSAIAdsRequest
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.ima.internal.sdk.IMADaiAdsPlayer
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IMADaiAdsPlayerTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The property is JVM-wide, so clearing it stops a later test from reaching a server that is
     * already closed.
     */
    @After
    fun clearDaiService() {
        System.clearProperty(StreamRequest.DAI_URL_PROPERTY)
    }

    /** Builds in a coroutine on the main thread, which the looper runs here. */
    private fun build(request: SSAIAdsRequest, streamURLLoadTimeoutMs: Long = 3_000): Result<IMAPlayer, Error> {
        // The value stays null until the coroutine finishes; runMainLooperUntil polls it from the
        // test thread.
        var result: Result<IMAPlayer, Error>? = null
        // Under Robolectric the main dispatcher runs on the main looper, so the build only makes
        // progress while runMainLooperUntil idles that looper.
        CoroutineScope(Dispatchers.Main).launch {
            result = IMADaiAdsPlayerBuilder().setStreamURLLoadTimeoutMs(streamURLLoadTimeoutMs).apply { mediaType(MediaType.OTHER) }
                .build(app, request, FrameLayout(app))
        }
        // The assertion comes before `!!` so that a build that never finishes fails with a clear
        // assertion, not a NullPointerException.
        assertTrue(runMainLooperUntil { result != null })
        return result!!
    }

    @Test
    fun vodStreamMapsStreamTimeToContentTimeThroughItsCuePoints() {
        lateinit var server: LocalHttpServer
        // The stream path is built from the request's contentSourceId ("cms-1") and videoId
        // ("video-1").
        server = LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/ondemand/hls/content/cms-1/vid/video-1/streams" -> exchange.respond(200, """{"stream_id": "stream-1",
                    "stream_manifest": "${server.url("/stream.mp3")}",
                    "ad_breaks": [{"start": 0, "ads": [{"ad_id": "pre", "duration": 4}]},
                                  {"start": 10, "ads": [{"ad_id": "mid-1", "duration": 2}, {"ad_id": "mid-2", "duration": 1}]}]}""")
                else -> exchange.respond(200, TestMedia.mp3(27), "audio/mpeg")
            }
        }
        server.use {
            // An empty path gives the server's base URL, and the SDK adds the stream path to it.
            System.setProperty(StreamRequest.DAI_URL_PROPERTY, server.url(""))
            // A failed build turns into a ClassCastException here, which fails the test.
            val player = (build(VodSSAIAdsRequest(contentSourceId = "cms-1", videoId = "video-1", format = MediaType.HLS)) as Result.Success).value
            assertEquals("stream-1", player.adSessionId)
            // Cue points are in content time, so ad time is removed from them: 0 and 10 s − 4 s =
            // 6 000 ms.
            assertEquals(listOf(0L, 6_000L), player.cuePoints)
            // contentPlayer reports raw stream time, with ads included, so the test can compare it
            // with the wrapper's content time.
            val stream = (player as IMADaiAdsPlayer).contentPlayer
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            // Past the 4 s pre-roll and the 3 s of mid-roll ads that follow 10 s of stream.
            (player.rawPlayer as ExoPlayer).seekTo(15_000)
            // The test waits for the underlying position rather than the wrapper's position,
            // because the seek target is in stream time.
            assertTrue(runMainLooperUntil { stream.currentTimeInWindowMs >= 15_000 })
            // At stream 15 s, both breaks (4 s + 3 s) lie behind the position, so content time is
            // stream time − 7 000 ms; the window duration shrinks by the same 7 s.
            assertEquals(stream.currentTimeInWindowMs - 7_000, player.currentTimeInWindowMs)
            assertEquals(stream.currentWindowDurationMs - 7_000, player.currentWindowDurationMs)
        }
    }

    @Test
    fun aRemovedListenerOfAVodStreamHearsNoMoreStates() {
        lateinit var server: LocalHttpServer
        server = LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/ondemand/hls/content/cms-1/vid/video-1/streams" -> exchange.respond(200, """{"stream_id": "stream-1",
                    "stream_manifest": "${server.url("/stream.mp3")}", "ad_breaks": []}""")
                else -> exchange.respond(200, TestMedia.mp3(10), "audio/mpeg")
            }
        }
        server.use {
            System.setProperty(StreamRequest.DAI_URL_PROPERTY, server.url(""))
            val player = (build(VodSSAIAdsRequest(contentSourceId = "cms-1", videoId = "video-1", format = MediaType.HLS)) as Result.Success).value
            val kept = mutableListOf<PlaybackState>()
            val removed = mutableListOf<PlaybackState>()
            val keptListener = object : Player.Listener {
                override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) { kept += playbackState }
            }
            val removedListener = object : Player.Listener {
                override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) { removed += playbackState }
            }
            player.addListener(keptListener)
            player.addListener(removedListener)
            // The second listener is removed before play, so it must never receive a state change,
            // not even the first one.
            player.removeListener(removedListener)
            player.play()
            assertTrue("states: $kept", runMainLooperUntil { PlaybackState.STARTED in kept })
            assertEquals(emptyList<PlaybackState>(), removed)
            // The kept listener is removed at the end so that it does not outlive the test.
            player.removeListener(keptListener)
        }
    }

    @Test
    fun leavingAnAdBreakIsTrackedAsItsEnd() {
        lateinit var server: LocalHttpServer
        server = LocalHttpServer { exchange ->
            when (exchange.requestURI.path) {
                "/ondemand/hls/content/cms-1/vid/video-1/streams" -> exchange.respond(200, """{"stream_id": "stream-1",
                    "stream_manifest": "${server.url("/stream.mp3")}",
                    "ad_breaks": [{"start": 0, "ads": [{"ad_id": "pre", "duration": 4}]}]}""")
                else -> exchange.respond(200, TestMedia.mp3(20), "audio/mpeg")
            }
        }
        server.use {
            System.setProperty(StreamRequest.DAI_URL_PROPERTY, server.url(""))
            val player = (build(VodSSAIAdsRequest(contentSourceId = "cms-1", videoId = "video-1", format = MediaType.HLS)) as Result.Success).value
            val events = mutableListOf<AdTrackingEvent>()
            val listener = object : AdEventListener {
                override fun onAdTrackingEvent(adTrackingEvent: AdTrackingEvent) { events += adTrackingEvent }
            }
            player.registerAdListener(listener)
            player.play()
            assertTrue("events: $events", runMainLooperUntil { AdTrackingEvent.AD_BREAK_STARTED_EVENT in events })
            (player.rawPlayer as ExoPlayer).seekTo(10_000)
            assertTrue("events: $events", runMainLooperUntil { AdTrackingEvent.AD_BREAK_ENDED_EVENT in events })
            player.unregisterAdListener(listener) // keeps the weakly held listener reachable until here
        }
    }

    @Test
    fun failedStreamRequestGivesThePlayerAnAdError() {
        // Every request gets a 404, so the stream request fails.
        LocalHttpServer { it.respond(404, "") }.use { server ->
            System.setProperty(StreamRequest.DAI_URL_PROPERTY, server.url(""))
            // The build still succeeds: the failure is reported as an ad error, not as a failed
            // Result. The timeout is lowered to 500 ms.
            val player = (build(LiveSSAIAdsRequest(assetKey = "no-such-event"), streamURLLoadTimeoutMs = 500) as Result.Success).value
            val errors = mutableListOf<Error>()
            // The error is read right after registering, without running the looper, so
            // registerAdListener hands over the stored error synchronously.
            player.registerAdListener(object : AdEventListener {
                override fun onAdError(error: Error) { errors += error }
            })
            // The player's own error code is checked, and the wrapped internalError carries the
            // IMA UNKNOWN_ERROR number.
            assertEquals(266241, errors.single().errorCode)
            assertEquals(AdError.AdErrorCode.UNKNOWN_ERROR.errorNumber, errors.single().internalError?.errorCode)
        }
    }
}
