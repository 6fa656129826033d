/*
 * Plays generated MP3 content from a local HTTP server through a player built by PlayerBuilder.
 * The tests wrap that player with PromoPlayerBuilder and a list of Promo entries, then check how
 * the promos are reported through AdEventListener. Each listener records its callbacks as strings
 * so the exact order can be compared. runMainLooperUntil drives the main looper until a condition
 * holds, or gives up and returns false. Promo offsets and durations are milliseconds on the
 * content timeline, and the cue point a promo is announced at matches its start offset.
 */
package com.ixletor.vstb7.player.promo

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdEventListener
import com.ixletor.vstb7.player.ad.AdInfo
import com.ixletor.vstb7.player.ad.cuepoint.policy.DefaultAdCuePointPlaybackPolicy
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromoPlayerTest {

    @Test
    fun promoAtTheStartIsReportedAsAnAdBreak() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(20), "audio/mpeg") }.use { server ->
            val events = mutableListOf<String>()
            val listener = object : AdEventListener {
                override fun onAdCuePointsAvailable(cuePoints: LongArray) { events += "cue points ${cuePoints.toList()}" }
                override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) { events += "break start ${adBreakInfo?.adBreakID}" }
                override fun onAdStart(adInfo: AdInfo) { events += "promo start ${adInfo.adID}" }
                override fun onAdEnd(adInfo: AdInfo) { events += "promo end ${adInfo.adID}" }
                override fun onAdBreakEnd(adBreakInfo: AdBreakInfo?) { events += "break end ${adBreakInfo?.adBreakID}" }
            }
            val content = PlayerBuilder().mediaURL(server.url("/show.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            // Starts at 0 and ends at 3 000 ms, so the whole promo lies at the head of the
            // content.
            val promo = Promo(id = "promo-1", type = "promo", durationMs = 3_000.0, startTimeOffsetMs = 0.0, endTimeOffsetMs = 3_000.0)
            val player = PromoPlayerBuilder(listOf(promo)).build(content, adPlaybackPolicy = DefaultAdCuePointPlaybackPolicy())
            player.registerAdListener(listener)
            player.play()

            // If the break never ends, the message prints whatever events arrived, to show where
            // the sequence stopped.
            assertTrue("events: $events", runMainLooperUntil { "break end promo-1" in events })
            // Comparing the whole list also shows that none of these five callbacks fired twice or
            // out of order.
            assertEquals(listOf("cue points [0]", "break start promo-1", "promo start promo-1", "promo end promo-1", "break end promo-1"), events)
            // The promo's span is taken out of the reported duration. For example, a content
            // window of 20 000 ms would make the promo player report 17 000.
            assertEquals(content.currentWindowDurationMs - 3_000, player.currentWindowDurationMs)
            player.unregisterAdListener(listener) // keeps the weakly held listener reachable until here
        }
    }

    @Test
    fun listOfOnlyMidRollsBuildsAndReportsItsBreakAtItsCuePoint() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(20), "audio/mpeg") }.use { server ->
            val events = mutableListOf<String>()
            val listener = object : AdEventListener {
                override fun onAdCuePointsAvailable(cuePoints: LongArray) { events += "cue points ${cuePoints.toList()}" }
                override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) {
                    events += "break start ${adBreakInfo?.adBreakID} at ${adBreakInfo?.adBreakStartTimeOffsetMs?.toLong()} as ${adBreakInfo?.contentTimePosition}"
                }
            }
            val content = PlayerBuilder().mediaURL(server.url("/show.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            val promo = Promo(id = "mid-1", type = "promo", durationMs = 2_000.0, startTimeOffsetMs = 3_000.0, endTimeOffsetMs = 5_000.0)
            val player = PromoPlayerBuilder(listOf(promo)).build(content, adPlaybackPolicy = DefaultAdCuePointPlaybackPolicy())
            player.registerAdListener(listener)
            player.play()

            // Waits for just the cue point list and the break start. The end of the break is not
            // checked here.
            assertTrue("events: $events", runMainLooperUntil { events.size == 2 })
            assertEquals(listOf("cue points [3000]", "break start mid-1 at 3000 as MIDROLL"), events)
            player.unregisterAdListener(listener) // keeps the weakly held listener reachable until here
        }
    }

    @Test
    fun midRollBreakStartsOnlyWhenThePlayheadReachesIt() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(20), "audio/mpeg") }.use { server ->
            val content = PlayerBuilder().mediaURL(server.url("/show.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            val breakStartsAt = mutableListOf<Long>()
            val listener = object : AdEventListener {
                // Records where the content playhead stood at the moment the break started.
                override fun onAdBreakStart(adBreakInfo: AdBreakInfo?) { breakStartsAt += content.currentTimeInWindowMs }
            }
            val promo = Promo(id = "mid-1", type = "promo", durationMs = 2_000.0, startTimeOffsetMs = 3_000.0, endTimeOffsetMs = 5_000.0)
            val player = PromoPlayerBuilder(listOf(promo)).build(content, adPlaybackPolicy = DefaultAdCuePointPlaybackPolicy())
            player.registerAdListener(listener)
            player.play()

            assertTrue(runMainLooperUntil { breakStartsAt.isNotEmpty() })
            // The break must not begin before the content reaches the promo's 3 000 ms start
            // offset.
            assertTrue("break started at ${breakStartsAt[0]} ms", breakStartsAt[0] >= 3_000)
            player.unregisterAdListener(listener) // keeps the weakly held listener reachable until here
        }
    }
}
