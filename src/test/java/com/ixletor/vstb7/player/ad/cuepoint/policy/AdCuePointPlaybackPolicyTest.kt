/*
 * Tests DefaultAdCuePointPlaybackPolicyHandler's rules for fast forward, rewind, interruption,
 * auto seek and repeat against a paused 80 s local MP3 with three configured ad breaks. handler()
 * builds and positions the player, records every seek the underlying ExoPlayer performs, and sets
 * the policy rules and break list. Each test then gives the handler a seek intent, a lifecycle
 * change or a finished break, and awaitSeeks checks the exact sequence of seek targets in stream
 * time. stop() releases the player and the server after each test.
 */
package com.ixletor.vstb7.player.ad.cuepoint.policy

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.Player
import com.ixletor.vstb7.player.PlayerBuilder
import com.ixletor.vstb7.player.TestMedia
import com.ixletor.vstb7.player.ad.AdBreakInfo
import com.ixletor.vstb7.player.ad.AdContentTimePosition
import com.ixletor.vstb7.player.ad.AdPlaybackPolicy
import com.ixletor.vstb7.player.ad.AdTrackingEvent
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.runMainLooperUntil
import com.ixletor.vstb7.respond
import com.ixletor.vstb7.util.AppProcessLifecycleObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.media3.common.Player as ExoPlayerApi

/**
 * An 80 s stream with a 5 s pre-roll, then mid-rolls of 5 s at content 20 s and 40 s: in stream
 * time the mid-rolls run 25-30 s and 50-55 s.
 */
@RunWith(RobolectricTestRunner::class)
class AdCuePointPlaybackPolicyTest {
    /**
     * Break positions are in content time. Breaks that come earlier add their durations in stream
     * time, so mid-1 at content 20_000 starts at stream 25_000.
     */
    private val preroll = AdBreakInfo("pre", AdContentTimePosition.PREROLL, 1, 0.0, durationMs = 5_000.0, totalAds = 1, adBreakIndex = 0)
    private val midroll1 = AdBreakInfo("mid-1", AdContentTimePosition.MIDROLL, 1, 20_000.0, durationMs = 5_000.0, totalAds = 1, adBreakIndex = 1)
    private val midroll2 = AdBreakInfo("mid-2", AdContentTimePosition.MIDROLL, 1, 40_000.0, durationMs = 5_000.0, totalAds = 1, adBreakIndex = 2)
    /**
     * One server per test instance, closed in stop(). It serves the same 80 s MP3 for every path.
     */
    private val server = LocalHttpServer { it.respond(200, TestMedia.mp3(80), "audio/mpeg") }
    /**
     * Targets of seek discontinuities, in the order they happen.
     */
    private val seeks = mutableListOf<Long>()
    /**
     * Assigned only in handler(), so every test must call handler() before stop() runs, or the
     * lateinit read there throws.
     */
    private lateinit var player: Player

    @After
    fun stop() {
        player.stop()
        server.close()
    }

    /** A paused stream at [streamPositionMs] under a policy handler with the given rules. */
    private fun handler(fastForward: Int = 100, rewind: Int = 200, interrupt: Int = 302, autoSeek: Int = 403,
                        repeat: Int = 500, streamPositionMs: Long = 6_000): DefaultAdCuePointPlaybackPolicyHandler {
        player = PlayerBuilder().mediaURL(server.url("/stream.mp3")).mediaType(MediaType.OTHER)
            .build(RuntimeEnvironment.getApplication())
        player.play()
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
        player.pause()
        player.seek(streamPositionMs)
        // The setup seek completes before the seek listener is attached, so it is not recorded in
        // seeks.
        assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.PAUSED && player.currentTimeInWindowMs == streamPositionMs })
        (player.rawPlayer as ExoPlayer).addListener(object : ExoPlayerApi.Listener {
            override fun onPositionDiscontinuity(old: ExoPlayerApi.PositionInfo, new: ExoPlayerApi.PositionInfo, reason: Int) {
                // Only seek discontinuities are recorded. Transitions and automatic advances are
                // left out.
                if (reason == ExoPlayerApi.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        val policy = DefaultAdCuePointPlaybackPolicy().apply { setAdPlaybackRules(fastForward, rewind, interrupt, autoSeek, repeat) }
        return DefaultAdCuePointPlaybackPolicyHandler(player, policy).apply {
            // The breaks the handler maps stream positions against.
            setAdHandlingContext(listOf(preroll, midroll1, midroll2))
        }
    }

    private fun awaitSeeks(vararg streamPositionsMs: Long) {
        // The test first waits for at least as many seeks as expected, then compares the whole
        // list, so an extra seek still fails the test.
        assertTrue("seeks: $seeks", runMainLooperUntil { seeks.size >= streamPositionsMs.size })
        assertEquals(streamPositionsMs.toList(), seeks)
    }

    private fun endAdBreak(handler: DefaultAdCuePointPlaybackPolicyHandler, adBreak: AdBreakInfo) {
        // The active break is set first, then start and end events are sent, which completes that
        // break for the handler.
        handler.setActiveAdBreak(adBreak)
        handler.adTrackingEvent = AdTrackingEvent.AD_BREAK_STARTED_EVENT
        handler.adTrackingEvent = AdTrackingEvent.AD_BREAK_ENDED_EVENT
    }

    @Test
    fun fastForwardOverTwoMidrollsPlaysTheLastThenGoesOn() {
        val handler = handler(fastForward = AdPlaybackPolicy.TRICK_FW_PLAY_LAST)
        // The intent is in content time. Content 45_000 is stream 60_000 after three 5 s breaks,
        // so the player first goes to mid-2's start at 50_000 and, once that break ends, on to
        // 60_000.
        handler.resolveSeekIntent(45_000)
        awaitSeeks(50_000)
        endAdBreak(handler, midroll2)
        awaitSeeks(50_000, 60_000)
    }

    @Test
    fun rewindSkipAllPassesOverTheRewoundMidrollsWhenPlaybackReachesThem() {
        val handler = handler(rewind = AdPlaybackPolicy.TRICK_RW_SKIP_ALL, repeat = AdPlaybackPolicy.REPEAT_PLAY_ONCE,
            streamPositionMs = 60_000)
        handler.resolveSeekIntent(10_000)
        // Content 10_000 lies behind the pre-roll only, so it maps to stream 15_000.
        awaitSeeks(15_000)
        // 2 s before the first rewound mid-roll, its end is sought rather than the break played.
        assertTrue(handler.policyRuleHandler!!.maybeProcessNextPlayerSeek(23_000))
        // 30_000 is the end of mid-1 in stream time.
        awaitSeeks(15_000, 30_000)
    }

    @Test
    fun interruptedMidrollRestartsFromItsStartWhenTheAppReturns() {
        // The stream is paused at 27_000, two seconds into mid-1, which runs from 25_000 to
        // 30_000.
        val handler = handler(interrupt = AdPlaybackPolicy.INTERRUPT_RESTART, streamPositionMs = 27_000)
        handler.setActiveAdBreak(midroll1)
        val process = ProcessLifecycleOwner.get()
        // Stopping and restarting the app process interrupts the active break, and the restart
        // rule seeks back to mid-1's start at 25_000.
        AppProcessLifecycleObserver.onStateChanged(process, Lifecycle.Event.ON_STOP)
        AppProcessLifecycleObserver.onStateChanged(process, Lifecycle.Event.ON_START)
        awaitSeeks(25_000)
    }

    @Test
    fun autoSeekToAStartPositionPlaysThePrerollFirst() {
        val handler = handler(autoSeek = AdPlaybackPolicy.AUTO_SEEK_PLAY_PREROLL)
        // The initial start time equals the target, so the auto-seek rule applies: the pre-roll at
        // 0 plays first, then playback goes to content 45_000 at stream 60_000.
        player.playbackProperties.initialStartTimeMs = 45_000
        handler.resolveSeekIntent(45_000)
        awaitSeeks(0)
        endAdBreak(handler, preroll)
        awaitSeeks(0, 60_000)
    }

    @Test
    fun repeatPlayOnceSkipsAWatchedMidrollWhenPlaybackReachesItAgain() {
        val handler = handler(repeat = AdPlaybackPolicy.REPEAT_PLAY_ONCE)
        // mid-1 is completed before playback reaches it again.
        endAdBreak(handler, midroll1)
        handler.addPlayerListener(object : Player.Listener {})
        // This direct seek to 23_000, two seconds before mid-1, is recorded as the first seek. The
        // handler then seeks past the watched break.
        player.seek(23_000)
        // 1 s past the end of the watched break.
        awaitSeeks(23_000, 31_000)
    }
}
