/*
 * Wraps a PlayerBuilder player with composablePlayerWith and checks that pre-load, state-change
 * and heartbeat steps run around it. Pre-load runs once even after a second play, state changes
 * are seen as they happen, and heartbeats repeat while playing.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ComposablePlayerTest {

    @Test
    fun runsPreLoadStateChangeAndHeartbeatStepsAroundTheComposedPlayer() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val core = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            val player = composablePlayerWith(core)
            val preLoads = AtomicInteger()
            val heartbeats = AtomicInteger()
            val seenStates = CopyOnWriteArrayList<PlaybackState>()
            player.addPreLoadStep { preLoads.incrementAndGet() }
            // The step runs with the player as receiver, so playbackState is the state at that
            // moment.
            player.addStateChangeStep { seenStates += playbackState }
            player.addHeartBeatStep { heartbeats.incrementAndGet() }

            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED && heartbeats.get() >= 2 })
            assertTrue(runMainLooperUntil { PlaybackState.STARTED in seenStates })
            // A play on an already started player must not run the pre-load step again.
            player.play()
            assertEquals(1, preLoads.get())
            // The wrapper hands back the very instance it composed.
            assertSame(core, player.composedPlayer)
        }
    }
}
