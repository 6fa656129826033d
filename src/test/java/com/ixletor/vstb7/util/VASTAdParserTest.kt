/*
 * Feeds a VAST 3.0 document to downloadVASTDocument through a local HTTP server, and to
 * VASTAdParser.parse. The tests check the VASTAd it builds: title, duration, impression and click
 * URLs, media files, companions and the error URI. Both functions answer through callbacks, and
 * the parse helper turns the parser's callback into a blocking result. Other tests alter the same
 * document to check a declared encoding and input that must be rejected.
 */
package com.ixletor.vstb7.util

import com.ixletor.vstb7.LocalHttpServer
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.respond
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VASTAdParserTest {

    /**
     * One inline ad with a linear creative holding three media files, a companion creative, and a
     * top-level Error URI with an [ERRORCODE] placeholder. trimIndent puts the XML declaration at
     * the very start, where XML requires it.
     */
    private val vast = """<?xml version="1.0" encoding="UTF-8"?>
        <VAST version="3.0">
          <Ad id="1">
            <InLine>
              <AdSystem>Local</AdSystem>
              <AdTitle>Spring Spot</AdTitle>
              <Impression><![CDATA[ https://ads.example/impression ]]></Impression>
              <Creatives>
                <Creative>
                  <Linear>
                    <Duration>00:00:15</Duration>
                    <TrackingEvents><Tracking event="start"><![CDATA[https://ads.example/start]]></Tracking></TrackingEvents>
                    <MediaFiles>
                      <MediaFile delivery="progressive" type="video/mp4" width="640" height="360"><![CDATA[https://ads.example/spot.mp4]]></MediaFile>
                      <MediaFile delivery="progressive" type="application/x-shockwave-flash" width="1" height="1"><![CDATA[https://ads.example/spot.swf]]></MediaFile>
                      <MediaFile delivery="streaming" type="audio/mp4"><![CDATA[https://ads.example/spot.m4a]]></MediaFile>
                    </MediaFiles>
                    <VideoClicks>
                      <ClickThrough><![CDATA[https://advertiser.example]]></ClickThrough>
                      <ClickTracking><![CDATA[https://ads.example/click]]></ClickTracking>
                    </VideoClicks>
                  </Linear>
                </Creative>
                <Creative>
                  <CompanionAds>
                    <Companion width="300" height="250" apiFramework="VPAID">
                      <StaticResource creativeType="image/png"><![CDATA[https://ads.example/banner.png]]></StaticResource>
                      <CompanionClickThrough><![CDATA[https://advertiser.example/banner]]></CompanionClickThrough>
                    </Companion>
                  </CompanionAds>
                </Creative>
              </Creatives>
            </InLine>
          </Ad>
          <Error><![CDATA[https://ads.example/error?code=[ERRORCODE]]]></Error>
        </VAST>""".trimIndent()

    /**
     * Completes a future from the callback and waits up to one second, so a parser that never
     * calls back fails with a timeout instead of hanging.
     */
    private fun parse(xml: String): Pair<VASTAd?, Error?> {
        val outcome = CompletableFuture<Pair<VASTAd?, Error?>>()
        VASTAdParser.parse(xml) { ad, error -> outcome.complete(ad to error) }
        return outcome.get(1, TimeUnit.SECONDS)
    }

    @Test
    fun aDownloadedDocumentParsesIntoItsAdMediaFilesAndCompanions() {
        val document = CompletableFuture<String>()
        LocalHttpServer { exchange -> exchange.respond(200, vast, "application/xml") }.use { server ->
            downloadVASTDocument(server.url("/vast.xml"), Callback { xml, _ -> document.complete(xml) })
            val (ad, error) = parse(document.get(5, TimeUnit.SECONDS))

            assertNull(error)
            assertEquals("Spring Spot", ad!!.title)
            assertEquals("00:00:15", ad.videoDuration)
            // The whitespace inside the CDATA around the impression URL is trimmed.
            assertEquals(listOf("https://ads.example/impression"), ad.impressionTrackingURLs)
            // The flash file is left out, and the streaming audio file, which has no width or
            // height, gets 0 by 0. Document order is kept.
            assertEquals(
                listOf(
                    VASTMediaFile(640, 360, "progressive", "video/mp4", "https://ads.example/spot.mp4"),
                    VASTMediaFile(0, 0, "streaming", "audio/mp4", "https://ads.example/spot.m4a"),
                ),
                ad.videoMediaFiles
            )
            assertEquals("https://advertiser.example", ad.videoClickThroughURL)
            assertEquals(listOf("https://ads.example/click"), ad.videoClickTrackingURLs)
            // The companion keeps its size, image resource, click-through and apiFramework, and
            // its two other fields are expected to be null.
            assertEquals(
                listOf(VASTCompanion(300, 250, "https://ads.example/banner.png", null, "https://advertiser.example/banner", null, "VPAID")),
                ad.companions
            )
            // The [ERRORCODE] placeholder comes back filled in with 202.
            assertEquals("https://ads.example/error?code=202", ad.errorURI)
        }
    }

    @Test
    fun aDocumentDeclaringAnotherEncodingKeepsItsText() {
        // parse takes text that is already decoded, so a declared ISO-8859-1 encoding must not
        // change the characters, and the accented title survives.
        val (ad, error) = parse(vast.replace("UTF-8", "ISO-8859-1").replace("Spring Spot", "Café Spot"))
        assertNull(error)
        assertEquals("Café Spot", ad!!.title)
    }

    @Test
    fun aDocumentThatIsNotVASTIsAnError() {
        // A root element other than VAST gives no ad and error code 265986.
        val (ad, error) = parse("<VMAP/>")
        assertNull(ad)
        assertEquals(265986, error?.errorCode)
        // A media file without its required delivery attribute fails the whole document.
        assertEquals(265986, parse(vast.replace("delivery=\"progressive\" type=\"video/mp4\"", "type=\"video/mp4\"")).second?.errorCode)
    }
}
