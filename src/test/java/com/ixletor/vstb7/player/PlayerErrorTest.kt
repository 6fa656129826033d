/*
 * Checks that a player whose stream request gets an HTTP 404 reports an error to its listener and
 * then settles in IDLE. The listener is registered before play(), and every wait goes through
 * runMainLooperUntil, which advances the main looper so that work posted to it runs while the test
 * polls.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PlayerErrorTest {

    @Test
    fun reportsAMissingStreamAsAPlaybackError() {
        LocalHttpServer { it.respond(404, "") }.use { server ->
            val errors = CopyOnWriteArrayList<Error>()
            val listener = object : Player.Listener {
                override fun onError(error: Error) { errors += error }
            }
            val player = PlayerBuilder().mediaURL(server.url("/missing.mp3")).mediaType(MediaType.OTHER)
                .build(RuntimeEnvironment.getApplication())
            // Added before play() so that an error raised while preparing the source is not
            // missed.
            player.addListener(listener)
            player.play()
            assertTrue(runMainLooperUntil { errors.isNotEmpty() })
            // 0x400000 marks a playback error; 131585 is the source-fetch failure a bad HTTP status maps to.
            assertEquals(0x400000 or 131585, errors[0].errorCode)
            // Receiving the error is not enough: the player must also end up back in IDLE.
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.IDLE })
            player.removeListener(listener) // keeps the weakly held listener reachable until here
        }
    }
}
