/*
 * Checks WebVTTThumbnailMetadataParser on thumbnail cues. downloadAndParseWebVTTContent fetches
 * and parses a file into either a thumbnail list or an error, and parse works on text alone.
 * getThumbnailURL and customBinarySearch then find the cue covering a playback position in
 * milliseconds.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.respond
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebVTTThumbnailsTest {

    @Test
    fun thumbnailsAreDownloadedParsedAndFoundByPosition() {
        // Two back-to-back five-second cues. The #xywh fragment stays part of each URL.
        val vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nhttps://cdn.example/t1.jpg#xywh=0,0,160,90\n\n" +
            "00:05.000 --> 00:10.000\nhttps://cdn.example/t2.jpg#xywh=160,0,160,90\n"
        LocalHttpServer { exchange -> exchange.respond(200, vtt, "text/vtt") }.use { server ->
            val (thumbnails, error) = runBlocking {
                WebVTTThumbnailMetadataParser.downloadAndParseWebVTTContent(server.url("/thumbs.vtt"))
            }
            assertNull(error)
            // Cue times become millisecond ranges, so 00:05.000 gives 5 000.
            assertEquals(listOf(0L..5_000L, 5_000L..10_000L), thumbnails!!.map { it.thumbnailTimeRange })
            // 2 000 falls in the first range and 7 500 in the second, while 12 000 lies past the
            // last and gives null.
            assertEquals("https://cdn.example/t1.jpg#xywh=0,0,160,90", getThumbnailURL(2_000, thumbnails))
            assertEquals("https://cdn.example/t2.jpg#xywh=160,0,160,90", getThumbnailURL(7_500, thumbnails))
            assertNull(getThumbnailURL(12_000, thumbnails))
        }
    }

    @Test
    fun gapsForAdsAreRemovedFromTheTimeline() {
        // The cues run from 10 to 15 s and from 45 to 50.5 s. The gaps are closed, so the first
        // cue starts at 0 and the second follows it at 5 000 to 10 500, keeping its 5.5-second
        // length.
        val thumbnails = WebVTTThumbnailMetadataParser.parse(
            "WEBVTT\n\n00:00:10.000 --> 00:00:15.000\nhttps://cdn.example/a.jpg\n\n" +
                "00:00:45.000 --> 00:00:50.500\nhttps://cdn.example/b.jpg\n"
        )!!
        assertEquals(listOf(0L..5_000L, 5_000L..10_500L), thumbnails.map { it.thumbnailTimeRange })
        // 8 000 lies in the second rebased range, at index 1.
        assertEquals(1, customBinarySearch(8_000, thumbnails))
        // Text that is not WebVTT parses to null rather than to an empty list.
        assertNull(WebVTTThumbnailMetadataParser.parse("not a vtt"))
    }

    @Test
    fun aFailedDownloadGivesAnError() {
        LocalHttpServer { exchange -> exchange.respond(404, "missing", "text/plain") }.use { server ->
            val (thumbnails, error) = runBlocking {
                WebVTTThumbnailMetadataParser.downloadAndParseWebVTTContent(server.url("/thumbs.vtt"))
            }
            assertNull(thumbnails)
            // A 404 gives no list and error code 265729.
            assertEquals(265729, error?.errorCode)
        }
    }
}
