/*
 * Plays a two-item playlist from a local server, skips to the next item, and checks the index, the
 * item count and the transition reported to a Player.Listener. Both items serve the same audio and
 * differ only in URL and media id.
 */
package com.ixletor.vstb7.player

import com.ixletor.vstb7.LocalHttpServer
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
class MediaPlaylistPlayerTest {

    /**
     * Items are told apart by mediaId, which the transition check below matches on.
     */
    private fun item(url: String, id: String) =
        MediaPlaylistItem.Builder(MediaPlaylistItem.BaseConfiguration(url, MediaType.OTHER, mediaId = id)).build()

    @Test
    fun movesToTheNextPlaylistItemAndReportsTheTransition() {
        LocalHttpServer { it.respond(200, TestMedia.mp3(10), "audio/mpeg") }.use { server ->
            val transitions = CopyOnWriteArrayList<MediaPlaylistItemTransitionInfo>()
            val listener = object : Player.Listener {
                override fun onMediaPlaylistItemTransition(mediaPlaylistItemTransitionInfo: MediaPlaylistItemTransitionInfo) {
                    transitions += mediaPlaylistItemTransitionInfo
                }
            }
            val player = MediaPlaylistPlayerBuilder()
                .mediaPlaylistItems(listOf(item(server.url("/one.mp3"), "one"), item(server.url("/two.mp3"), "two")))
                .build(RuntimeEnvironment.getApplication())
            player.addListener(listener)
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED })
            assertEquals(2, player.mediaPlaylistItemCount)
            assertTrue(player.hasNextMediaPlaylistItem())

            player.seekToNextMediaPlaylistItem()
            // Other transitions may also be in the list, so this waits for any one whose item has
            // media id two.
            assertTrue(runMainLooperUntil { transitions.any { it.mediaPlaylistItem.baseConfiguration.mediaId == "two" } })
            // Indices count from zero, so 1 is the second item.
            assertEquals(1, player.currentMediaPlaylistItemIndex)
            // The last transition recorded must be the one caused by the seek.
            assertEquals(TRANSITION_TRIGGER_SEEK, transitions.last().transitionTrigger)
            player.removeListener(listener) // keeps the weakly held listener reachable until here
        }
    }
}
