/*
 * Calls the PlatformCoreExtensions helpers against the fixture's server: anonymous user tokens,
 * device-bound tokens in both overloads, geolocation and an ad bid request. The platform
 * authorizer is built when the test instance is created, so every helper that takes it has an
 * access-token source. The bid request is sent without one.
 */
package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.platform.model.APSApplication
import com.ixletor.vstb7.platform.model.APSApplicationExtension
import com.ixletor.vstb7.platform.model.APSBidRequest
import com.ixletor.vstb7.platform.model.APSContent
import com.ixletor.vstb7.platform.model.APSDeviceInfo
import com.ixletor.vstb7.platform.model.APSRegulation
import com.ixletor.vstb7.platform.model.APSRegulationExtension
import com.ixletor.vstb7.platform.model.APSVideo
import com.ixletor.vstb7.platform.model.APSVideoExtension
import com.ixletor.vstb7.platform.model.APSVideoImpression
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformCoreExtensionsTest {
    private val fixture = PlatformServerFixture()
    private val authorizer = fixture.platformAuthorizer()

    @After
    fun tearDown() = fixture.close()

    @Test
    fun anonymousUserTokenIsIssuedForTheDevice() = runBlocking {
        val result = PlatformCoreExtensions.getAnonymousUserToken(
            "${fixture.baseUrl}/platform/anonymous/token", fixture.platformClient, authorizer
        )

        val token = (result as Result.Success).value
        // The server's userTokens map ties the issued token to an anonymous subject for the
        // fixture's client id, device-test-1.
        assertEquals("anonymous:device-test-1", fixture.server.userTokens[token.token])
    }

    @Test
    fun primetimeTokensNeedARegisteredDeviceAndV2TheUsersId() = runBlocking {
        val unregistered = PlatformCoreExtensions.getAdobePrimetimeToken(fixture.baseUrl, "device-test-1", "info", authorizer)
        // The device is not yet registered, so the server refuses with 40401.
        assertEquals(40401, (unregistered as Result.Failure).value.internalError?.errorCode)

        // Registers device-test-1; only the effect on the server matters, not the result.
        fixture.contentAuthorizer().ensureDeviceRegistration()
        val v1 = PlatformCoreExtensions.getAdobePrimetimeToken(fixture.baseUrl, "device-test-1", "info", authorizer)
        assertTrue((v1 as Result.Success).value.token.isNotEmpty())
        // The overload with a user id accepts user-1, but the same device is refused with 40306
        // for user-2 below.
        val v2 = PlatformCoreExtensions.getAdobePrimetimeToken(
            fixture.baseUrl, "device-test-1", "info", "user-1", null, authorizer
        )
        assertTrue(v2 is Result.Success)
        val otherUser = PlatformCoreExtensions.getAdobePrimetimeToken(
            fixture.baseUrl, "device-test-1", "info", "user-2", null, authorizer
        )
        assertEquals(40306, (otherUser as Result.Failure).value.internalError?.errorCode)
    }

    @Test
    fun geoLocationLooksUpTheCallersAddress() = runBlocking {
        val location = PlatformCoreExtensions.getGeoLocation(fixture.baseUrl, authorizer, null)

        assertEquals("Atlanta", (location as Result.Success).value.city)
    }

    @Test
    fun amazonPublisherServicesBidsGiveTheTargetingOfTheBidSlots() = runBlocking {
        // Builds a 1280x720 video impression whose extension carries the slot name.
        fun impression(id: String, slot: String) = APSVideoImpression(id, APSVideo(1280, 720, APSVideoExtension(slot)))
        val request = APSBidRequest(
            application = APSApplication(
                "app-1", "Gray TV", "graytv.example", "com.news.graytv", "https://store.example/graytv",
                APSContent("news-clip-1", "TV-G", "news", "WVTM", language = "en"), APSApplicationExtension("graytv.example")
            ),
            device = APSDeviceInfo("agent", 0, "00000000-0000-0000-0000-000000000000", 1920, 1080, language = "en_US"),
            videoImpressions = listOf(impression("imp-1", "video-preroll"), impression("imp-2", "unsold")),
            regulation = APSRegulation(APSRegulationExtension("1YNN")),
        )

        // Sent with no authorizer; the result is the targeting key-value map built from the bid
        // response.
        val targeting = (PlatformCoreExtensions.getAmazonPublisherServicesBids("${fixture.baseUrl}/aps/bid", request)
            as Result.Success).value

        // Only the preroll impression yields a slot value in the map; the unsold impression
        // contributes none.
        assertEquals(mapOf("amznregion" to "us-east-1", "amznbrmId" to "brm-graytv", "amznslots" to "amzn_vid_preroll_1p"), targeting)
    }
}
