/*
 * Runs ContentAuthorizer against the server started by PlatformServerFixture, which each test
 * instance gets afresh. setUp builds the platform authorizer and then the content authorizer, and
 * tearDown disposes the authorizer and stops the server. The tests cover playback authorization
 * and its failure on unknown content, caching and renewal of the device registration, partner
 * deeplinks, and licence refresh.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.DrmType
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PartnerPlatformAsset
import com.ixletor.vstb7.platform.model.PlatformAsset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContentAuthorizerTest {
    private val fixture = PlatformServerFixture()
    private lateinit var authorizer: ContentAuthorizer

    @Before
    fun setUp() {
        // The result is not kept: the fixture's close() finds the built authorizer again through
        // PlatformAuthorizer.getInstance() to dispose it.
        fixture.platformAuthorizer()
        authorizer = fixture.contentAuthorizer()
    }

    @After
    fun tearDown() = fixture.close()

    @Test
    fun authorizePlaybackRegistersTheDeviceAndGivesATokenForTheAsset() = runBlocking {
        val asset = PlatformAsset("news-clip-1", MediaType.DASH, ConsumptionType.VOD, "episode")

        // On a Failure the cast throws ClassCastException, which fails the test and shows the
        // wrong type.
        val token = (authorizer.authorizePlayback(asset, null) as Result.Success).value

        assertEquals("news-clip-1", token.contentID)
        // A DASH asset yields the manifest.mpd path under the server's media root; the pipeline
        // test shows HLS giving master.m3u8 instead.
        assertEquals("${fixture.baseUrl}/media/news-clip-1/manifest.mpd", token.contentURL)
        assertEquals(MediaType.DASH, token.mediaType)
        assertEquals(DrmType.WIDEVINE, token.drmType)
        assertTrue(token.licenseURL.startsWith("${fixture.baseUrl}/drm/license/widevine?token="))
        // Authorizing playback registered the fixture's client, id device-test-1, without any
        // explicit registration call.
        assertTrue(fixture.server.devices.containsKey("device-test-1"))
    }

    @Test
    fun authorizePlaybackFailsForAnUnknownContentId() = runBlocking {
        val asset = PlatformAsset("no-such-content", MediaType.HLS, ConsumptionType.VOD, "episode")

        val error = (authorizer.authorizePlayback(asset, null) as Result.Failure).value

        assertEquals(40400, error.internalError?.errorCode)
    }

    @Test
    fun deviceRegistrationIsKeptUntilTheDeviceTokenIsInvalidated() = runBlocking {
        val first = (authorizer.ensureDeviceRegistration() as Result.Success).value
        // A fresh registration gives a new jwaSecret, as shown below, so an equal value here means
        // the first registration was reused.
        assertEquals(first, (authorizer.ensureDeviceRegistration() as Result.Success).value)

        authorizer.invalidateDeviceToken()

        val renewed = (authorizer.ensureDeviceRegistration() as Result.Success).value
        assertNotEquals(first.jwaSecret, renewed.jwaSecret)
    }

    @Test
    fun authorizePartnerPlaybackGivesTheDeeplink() = runBlocking {
        val asset = PartnerPlatformAsset("partner-movie-1", ConsumptionType.VOD, "movie")

        val data = (authorizer.authorizePartnerPlayback(asset, null) as Result.Success).value

        assertEquals("https://partner.example/watch/partner-movie-1", data.deeplinkURL)
    }

    @Test
    fun licenseRefreshGivesANewLicenceUrl() = runBlocking {
        val asset = PlatformAsset("partner-movie-1", MediaType.DASH, ConsumptionType.VOD, "movie")
        // Playback is authorized first to obtain a licenseRefreshToken; the !! throws if the
        // server gave none.
        val token = (authorizer.authorizePlayback(asset, null) as Result.Success).value
        val refreshAsset = LicenseRefreshAsset(
            contentId = token.contentID,
            licenseUrl = token.licenseURL,
            licenseRefreshToken = token.licenseRefreshToken!!
        )

        val refreshed = (authorizer.licenseRefresh(refreshAsset, null) as Result.Success).value

        assertTrue(refreshed.licenseUrl.startsWith("${fixture.baseUrl}/drm/license/widevine?token="))
        // The refreshed URL keeps the widevine licence path but carries a different token.
        assertNotEquals(token.licenseURL, refreshed.licenseUrl)
    }
}
