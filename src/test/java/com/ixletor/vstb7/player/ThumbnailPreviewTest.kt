/*
 * Tests thumbnail previews in three ways: sprite sheets prefetched and cut into tiles, a sprite
 * fetched on request when prefetch is off, and per-item WebVTT documents that map time ranges to
 * thumbnail URLs. Each test serves a 10 s MP3 and the images or VTT text from a LocalHttpServer,
 * starts playback, and polls with runMainLooperUntil because downloads and callbacks finish
 * asynchronously. Native graphics mode decodes the JPEGs for real, so tile widths and heights can
 * be checked.
 */
package com.ixletor.vstb7.player

import android.graphics.Bitmap
import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.cache.ShadowStorageQuota
import com.ixletor.vstb7.player.model.MediaType
import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig
import com.ixletor.vstb7.respond
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStorageQuota::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThumbnailPreviewTest {

    @Test
    fun cutsTheThumbnailForAPositionOutOfItsSprite() {
        // Copy-on-write so that the server's handler can append paths while the test thread
        // filters them.
        val requested = CopyOnWriteArrayList<String>()
        LocalHttpServer { exchange ->
            requested += exchange.requestURI.path
            // Every path starting with /sprite gets the same 2 x 2 sheet of 20 x 10 tiles, which
            // is 40 x 20 pixels in all, so every sprite index the player asks for resolves.
            if (exchange.requestURI.path.startsWith("/sprite")) exchange.respond(200, TestMedia.sprite(2, 2, 20, 10), "image/jpeg")
            else exchange.respond(200, TestMedia.mp3(10), "audio/mpeg")
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .thumbnailPreviewProperties(server.url("/sprite~index~.jpg"), 2, ThumbnailPreviewConfig(2, 2, 10, 20, 1_000))
                .build(RuntimeEnvironment.getApplication())
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED && player.currentTimeInWindowMs > 0 })

            val thumbnails = CopyOnWriteArrayList<Bitmap?>()
            val callback = object : Player.ThumbnailCallback {
                override fun onThumbnailReady(bitmap: Bitmap?) { thumbnails += bitmap }
            }
            // The result of this wait is not asserted, so a download that never happens shows up
            // instead in the path list compared below.
            runMainLooperUntil { requested.count { it.startsWith("/sprite") } == 3 }
            // 5_500 ms lies inside the 10 s stream. The callback must receive one 20 x 10 tile,
            // not the whole 40 x 20 sheet, as the size checks confirm.
            player.getThumbnail(5_500, callback)
            assertTrue(runMainLooperUntil { thumbnails.isNotEmpty() })
            assertEquals(20, thumbnails[0]!!.width)
            assertEquals(10, thumbnails[0]!!.height)
            // The paths are sorted because downloads can finish in any order. The list must hold
            // exactly three sprite requests, with no repeats.
            assertEquals(listOf("/sprite1.jpg", "/sprite2.jpg", "/sprite3.jpg"), requested.filter { it.startsWith("/sprite") }.sorted())
        }
    }

    @Test
    fun answersARequestWhoseSpriteItDownloadsWhenPrefetchIsOff() {
        LocalHttpServer { exchange ->
            if (exchange.requestURI.path.startsWith("/sprite")) exchange.respond(200, TestMedia.sprite(2, 2, 20, 10), "image/jpeg")
            else exchange.respond(200, TestMedia.mp3(10), "audio/mpeg")
        }.use { server ->
            val player = PlayerBuilder().mediaURL(server.url("/a.mp3")).mediaType(MediaType.OTHER)
                .thumbnailPreviewProperties(server.url("/sprite~index~.jpg"), 2, ThumbnailPreviewConfig(2, 2, 10, 20, 1_000, isPrefetchRequired = false))
                .build(RuntimeEnvironment.getApplication())
            // Prefetch is off here, so no sprite is fetched up front. The sprite has to be
            // downloaded when the preview is built.
            player.play()
            assertTrue(runMainLooperUntil { player.playbackState == PlaybackState.STARTED && player.currentTimeInWindowMs > 0 })
            // The position is saved so that the next wait needs the playback clock to move forward
            // at least once.
            val started = player.currentTimeInWindowMs
            assertTrue(runMainLooperUntil { player.currentTimeInWindowMs > started }) // a progress update while started builds the preview

            val thumbnails = CopyOnWriteArrayList<Bitmap?>()
            val callback = object : Player.ThumbnailCallback {
                override fun onThumbnailReady(bitmap: Bitmap?) { thumbnails += bitmap }
            }
            player.getThumbnail(5_500, callback)
            assertTrue(runMainLooperUntil { thumbnails.isNotEmpty() })
            assertEquals(20, thumbnails[0]!!.width)
        }
    }

    @Test
    fun thumbnailUrlsComeFromTheItemsWebVTTDocument() {
        // Two cues split the 10 s into halves, and each names a thumbnail URL. The URLs are only
        // read back as strings and are never requested by this test.
        val vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nhttps://cdn.example/t1.jpg\n\n" +
            "00:05.000 --> 00:10.000\nhttps://cdn.example/t2.jpg\n"
        val requested = CopyOnWriteArrayList<String>()
        LocalHttpServer { exchange ->
            requested += exchange.requestURI.path
            // Any other path, including /missing.vtt, gets a 404.
            when (exchange.requestURI.path) {
                "/thumbs.vtt" -> exchange.respond(200, vtt, "text/vtt")
                "/a.mp3", "/b.mp3" -> exchange.respond(200, TestMedia.mp3(10), "audio/mpeg")
                else -> exchange.respond(404, "missing", "text/plain")
            }
        }.use { server ->
            fun item(mediaPath: String, vttPath: String) = MediaPlaylistItem.Builder(MediaPlaylistItem.BaseConfiguration(server.url(mediaPath), MediaType.OTHER))
                .advancedConfiguration(MediaPlaylistItem.AdvancedConfiguration(webVttURL = server.url(vttPath))).build()
            val player = MediaPlaylistPlayerBuilder().mediaPlaylistItems(listOf(item("/a.mp3", "/thumbs.vtt")))
                .build(RuntimeEnvironment.getApplication())
            player.play()
            // The result stays null until the item's VTT document has been downloaded and parsed.
            assertTrue(runMainLooperUntil { player.getThumbnailUrl(6_500) != null })
            // 6_500 falls in the 5-10 s cue and 2_000 in the 0-5 s cue, so each position returns
            // its own URL.
            assertEquals("https://cdn.example/t2.jpg", player.getThumbnailUrl(6_500))
            assertEquals("https://cdn.example/t1.jpg", player.getThumbnailUrl(2_000))

            // The new item's VTT request gets a 404, so the previous item's cues must not stay in
            // use.
            player.setMediaPlaylistItem(item("/b.mp3", "/missing.vtt"))
            assertTrue(runMainLooperUntil { "/missing.vtt" in requested && "/b.mp3" in requested })
            assertEquals(server.url("/b.mp3"), player.currentMediaPlaylistItem?.baseConfiguration?.contentURL)
            // A fixed 500 ms window is used because nothing signals that the failed VTT download
            // has been handled.
            val settled = System.currentTimeMillis() + 500
            runMainLooperUntil { System.currentTimeMillis() > settled } // lets the failed download's answer arrive
            // The result is null rather than the first item's t2 URL, so the earlier document's
            // cues did not carry over.
            assertNull(player.getThumbnailUrl(6_500))
        }
    }
}
