/*
 * Drives a PlayerBuilder player on a local server through its main paths: play, pause, seek,
 * volume, rate and stop with the states a listener sees. It also covers a seek before loading,
 * play and pause calls made while loading, and the start position of a live DASH stream. Each step
 * is followed by runMainLooperUntil, and the test asserts only once the awaited condition has been
 * reported met.
 */
package com.ixletor.vstb7.player

import androidx.media3.common.Timeline
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.model.BufferingState
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackProperties
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.model.SeekingState
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class PlayerBuilderTest {

    @Test
    fun playsALocalStreamAndReportsItsStates() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val states = mutableListOf<PlaybackState>()
            val listener = object : Player.Listener {
                override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
                    states += playbackState
                }
            }
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            player.addListener(listener)
            player.play()
            assertTrue("states: $states", runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            // distinct() collapses repeats, since the listener is also called when only the
            // buffering or seeking state changes, so the order is checked, not the count.
            assertEquals(listOf(PlaybackState.LOADING, PlaybackState.LOADED, PlaybackState.STARTED), states.distinct())

            player.pause()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.PAUSED })
            player.seek(5_000)
            val exoPlayer = player.rawPlayer as androidx.media3.exoplayer.ExoPlayer
            // Checks both ExoPlayer's own position and the player's window time, so the seek must
            // reach the underlying player and be reported back.
            assertTrue(runMainLooperUntil { exoPlayer.currentPosition >= 5_000 && player.currentTimeInWindowMs >= 5_000 })
            player.audioVolume = 0.5f
            player.playbackRateFactor = 1.5f
            // Volume and rate are polled through the player until both show the new values.
            assertTrue(runMainLooperUntil { player.audioVolume == 0.5f && player.playbackRateFactor == 1.5f })
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            player.stop()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE })
            // The listener's last report after stop is IDLE.
            assertEquals(PlaybackState.IDLE, states.last())
            player.removeListener(listener) // keeps the weakly held listener reachable until here
        }
    }

    @Test
    fun aSeekBeforeLoadingBecomesTheStartPositionAndZeroVolumeMutes() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            player.seek(4_000)
            // Before loading there is nothing to seek in, so the 4 000 ms land in the adapter's
            // playback properties as the initial start time.
            assertTrue(runMainLooperUntil { player.playerAdapter.playbackProperties.initialStartTimeMs == 4_000L })
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            // Playback starts from that stored position, so it is at or beyond 4 000 ms.
            assertTrue((player.rawPlayer as androidx.media3.exoplayer.ExoPlayer).currentPosition >= 4_000)

            player.audioVolume = 0f
            // A volume of zero counts as muted.
            assertTrue(runMainLooperUntil { player.audioVolumeMuted })
            player.audioVolumeMuted = false
            // Unmuting after a zero volume gives full volume, 1, not the zero that was set.
            assertTrue(runMainLooperUntil { player.audioVolume == 1f })
        }
    }

    @Test
    fun aPlayWhileLoadingStartsPlaybackOnceReady() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            player.load()
            // Issued while load is still in progress; the player must keep it and start once
            // ready.
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
        }
    }

    @Test
    fun aPauseWhileLoadingDoesNotPauseThePlayAfterAStop() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val states = mutableListOf<PlaybackState>()
            val listener = object : Player.Listener {
                override fun onStateChange(playbackState: PlaybackState, bufferingState: BufferingState, seekingState: SeekingState) {
                    states += playbackState
                }
            }
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            player.addListener(listener)
            player.load()
            // The pause and stop are issued while loading; once the stop has passed STOPPING and
            // settled in IDLE, the earlier pause must not hold back the next play.
            player.pause()
            player.stop()
            assertTrue("states: $states", runMainLooperUntil { player.playbackState == PlaybackState.IDLE && PlaybackState.STOPPING in states })
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            player.removeListener(listener) // keeps the weakly held listener reachable until here
        }
    }

    @Test
    fun aLiveDashStreamStartsNoEarlierThanTheMinimumLiveStartPositionInMs() {
        val now = System.currentTimeMillis()
        // A 60 s window whose suggested delay would start 2 to 4 s into it.
        val mpd = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\" " +
            "availabilityStartTime=\"${Instant.ofEpochMilli(now - 3_600_000)}\" timeShiftBufferDepth=\"PT60S\" " +
            "suggestedPresentationDelay=\"PT58S\" minBufferTime=\"PT2S\"><Period id=\"0\" start=\"PT0S\">" +
            "<AdaptationSet contentType=\"audio\" mimeType=\"audio/mp4\" codecs=\"mp4a.40.2\">" +
            "<SegmentTemplate timescale=\"1\" duration=\"2\" media=\"a_\$Number\$.m4s\" initialization=\"a_init.mp4\"/>" +
            "<Representation id=\"a\" bandwidth=\"64000\" audioSamplingRate=\"44100\"/></AdaptationSet></Period>" +
            "<UTCTiming schemeIdUri=\"urn:mpeg:dash:utc:direct:2014\" value=\"${Instant.ofEpochMilli(now)}\"/></MPD>"
        // Serves only the manifest and returns 404 for every other path; the test reads just the
        // timeline window, so no segment has to load.
        LocalHttpServer { exchange ->
            if (exchange.requestURI.path == "/live.mpd") exchange.respond(200, mpd, "application/dash+xml") else exchange.respond(404, "")
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/live.mpd")).mediaType(MediaType.DASH)
                .playbackProperties(PlaybackProperties.Builder().preferredMinLiveStartPosition(20_000).build())
                .build(RuntimeEnvironment.getApplication())
            // The player was built to start live playback no earlier than 20 000 ms into the
            // window. Loading alone fills the timeline, so no play is needed.
            player.load()
            val window = Timeline.Window()
            // Polls until the timeline holds a real window, not a placeholder. getWindow fills
            // window on each pass, so after the loop it holds the last window read.
            assertTrue(runMainLooperUntil {
                // The as? cast yields null while rawPlayer is not an ExoPlayer, so the poll keeps
                // waiting.
                val timeline = (player.rawPlayer as? androidx.media3.exoplayer.ExoPlayer)?.currentTimeline
                timeline != null && !timeline.isEmpty && !timeline.getWindow(0, window).isPlaceholder
            })
            assertTrue(window.isLive)
            // The default position is raised to exactly the preferred minimum, 20 000 ms, past
            // where the suggested delay alone would start.
            assertEquals(20_000L, window.defaultPositionMs)
        }
    }
}
