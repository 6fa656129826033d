/*
 * Tests DefaultDRMDelegate's key fetching against the fixture's licence server. setUp authorizes a
 * DASH asset to get a real licence URL and refresh token, and fetchKeys turns the delegate's
 * callback into a blocking result. The cases are a direct fetch, a refused licence that is
 * refreshed and fetched again, and a refused licence with nothing to refresh it.
 */
package com.ixletor.vstb7.platform.player.internal.drm

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.PlatformServerFixture
import com.ixletor.vstb7.platform.model.ConsumptionType
import com.ixletor.vstb7.platform.model.ContentAuthorizationToken
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.MediaType
import com.ixletor.vstb7.platform.model.PlatformAsset
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultDRMDelegateTest {
    private val fixture = PlatformServerFixture()
    private lateinit var contentAuthorizer: ContentAuthorizer
    private lateinit var token: ContentAuthorizationToken

    @Before
    fun setUp() = runBlocking {
        fixture.platformAuthorizer()
        contentAuthorizer = fixture.contentAuthorizer()
        val asset = PlatformAsset("news-clip-1", MediaType.DASH, ConsumptionType.VOD, "episode")
        token = (contentAuthorizer.authorizePlayback(asset, null) as Result.Success).value
    }

    @After
    fun tearDown() = fixture.close()

    /**
     * Returns the keys and the error handed to the callback as one pair. It waits at most 10 s,
     * and get throws TimeoutException if the callback never fires.
     */
    private fun fetchKeys(delegate: DefaultDRMDelegate, licenseUrl: String): Pair<ByteArray?, Error?> {
        val answer = CompletableFuture<Pair<ByteArray?, Error?>>()
        delegate.onKeyResponseRequired(token.contentURL, DRMKeyRequest(licenseUrl, byteArrayOf(1, 2, 3)),
            Callback { keys, error -> answer.complete(keys to error) })
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun keysAreFetchedFromTheLicenceUrlWithTheAccessToken() {
        // No authorizer and no refresh asset: a valid licence URL must work without them.
        val (keys, error) = fetchKeys(DefaultDRMDelegate(contentAuthorizer = null, licenseRefreshAsset = null), token.licenseURL)

        assertEquals(null, error)
        // The server answers with a JSON body naming the content the licence token was issued for.
        assertTrue(keys!!.decodeToString().contains("\"contentId\":\"news-clip-1\""))
    }

    @Test
    fun aRefusedLicenceIsRefreshedAndTheKeysFetchedAgain() {
        // Keeps everything before token= and swaps the value, so ...widevine?token=abc becomes
        // ...widevine?token=expired, which the server refuses.
        val stale = token.licenseURL.substringBefore("token=") + "token=expired"
        val refreshAsset = LicenseRefreshAsset(
            contentId = token.contentID, licenseUrl = stale, licenseRefreshToken = token.licenseRefreshToken!!
        )
        // With a content authorizer and a refresh asset holding the stale URL, the delegate can
        // obtain a new licence URL and retry the fetch.
        val delegate = DefaultDRMDelegate(contentAuthorizer = contentAuthorizer, licenseRefreshAsset = refreshAsset)

        val (keys, error) = fetchKeys(delegate, stale)

        assertEquals(null, error)
        assertTrue(keys!!.decodeToString().contains("\"drm\":\"widevine\""))
    }

    @Test
    fun aRefusedLicenceWithoutRefreshAssetFails() {
        val stale = token.licenseURL.substringBefore("token=") + "token=expired"

        val (_, error) = fetchKeys(DefaultDRMDelegate(contentAuthorizer = null, licenseRefreshAsset = null), stale)

        // With no refresh asset, the refusal ends in an error carrying code 66053.
        assertEquals(66053, error?.errorCode)
    }
}
