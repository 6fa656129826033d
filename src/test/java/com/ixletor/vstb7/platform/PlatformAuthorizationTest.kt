/*
 * Tests the authorization layer against the fixture's platform server. It covers the OAuth
 * client-credentials service, access-token caching and refresh by PlatformAuthorizer, and client
 * registration carrying both the access token and the delegate's user token. It also covers a call
 * cancelled while it waits for that user token. Each test gets its own fixture and server, and
 * tearDown disposes whatever authorizer the test built.
 */
package com.ixletor.vstb7.platform

import android.provider.Settings
import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.platform.oauth2.internal.OAuthServiceImpl
import com.ixletor.vstb7.player.runMainLooperUntil
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlatformAuthorizationTest {
    private val fixture = PlatformServerFixture()

    @After
    fun tearDown() = fixture.close()

    @Test
    fun oauthServiceAuthorizesClientCredentialsAndRefusesWrongSecret() = runBlocking {
        val service = OAuthServiceImpl(fixture.authConfig.tokenEndPoint)

        // The client id and secret match the fixture's authConfig, which is the pair the server
        // accepts.
        val granted = service.authorize("graytv-android", "graytv-android-secret") as Result.Success
        assertEquals("Bearer", granted.value.tokenType)
        assertEquals(3600, granted.value.tokenExpiresInSeconds)
        assertTrue(fixture.server.accessTokens.containsKey(granted.value.accessToken))

        assertTrue(service.authorize("graytv-android", "wrong") is Result.Failure)
    }

    @Test
    fun ensureAuthorizationFetchesCachesAndRefreshesTheToken() = runBlocking {
        val authorizer = fixture.platformAuthorizer()

        val first = (authorizer.ensureAuthorization() as Result.Success).value.accessToken
        val cached = (authorizer.ensureAuthorization() as Result.Success).value.accessToken
        assertEquals(first, cached)

        // Within the last 5% of the token's lifetime a new token is fetched.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3500))
        // A 3600 s lifetime times 0.95 is 3420 s; 3500 s lies past that, so this call must fetch a
        // new token.
        val refreshed = (authorizer.ensureAuthorization() as Result.Success).value.accessToken
        assertNotEquals(first, refreshed)
        // One token per fetch: the cached call added none and the refresh added the second.
        assertEquals(2, fixture.server.accessTokens.size)
    }

    @Test
    fun registerClientSendsTheTokensAndTheDelegatesUserToken() = runBlocking {
        // Built only for its effect: the registration service gets no authorizer, yet its request
        // must carry the tokens this authorizer supplies.
        fixture.platformAuthorizer()
        val service = ClientRegistrationService.Builder().endpoint(fixture.baseUrl).build()

        val token = (service.registerClient(fixture.platformClient, null) as Result.Success).value
        assertEquals("device-test-1", token.deviceID)
        // The jwaSecret returned to the client is the secret the server stored for the device.
        assertEquals(fixture.server.devices.getValue("device-test-1").secret, token.jwaSecret)
    }

    @Test
    fun theDefaultClientRegistersUnderTheDevicesAndroidId() = runBlocking {
        // Sets ANDROID_ID in Robolectric's secure settings so PlatformClient.Default reads a known
        // value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "3f2a9c41d07be815")
        fixture.platformAuthorizer()
        val service = ClientRegistrationService.Builder().endpoint(fixture.baseUrl).build()

        val token = (service.registerClient(PlatformClient.Default, null) as Result.Success).value
        assertEquals("3f2a9c41d07be815", token.deviceID)
    }

    @Test
    fun aCallCancelledWhileTheUserTokenIsPendingIsNotSent() {
        var pending: Callback<UserAuthorizationData, Error>? = null
        // This delegate keeps the callback instead of completing it, so the call stays parked
        // waiting for the user token until the test completes it.
        val authorizer = PlatformAuthorizer.Builder().withConfig(fixture.authConfig)
            .userAuthorizationDelegate(object : UserAuthorizationDelegate {
                override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) {
                    pending = callback
                }
            })
            .build(RuntimeEnvironment.getApplication())
        val call = FoundationFactory.defaultPlatformHttpClient().authorizedCallWith<Map<*, *>, Any>(authorizer) {
            url("${fixture.baseUrl}/device/app/register")
            post(mapOf("UniqueId" to "device-test-1"))
        }
        val outcomes = CopyOnWriteArrayList<String>()
        call.enqueue(object : com.ixletor.vstb7.http.Callback<Map<*, *>, Any> {
            override fun onFailure(call: Call<Map<*, *>, Any>, exception: HttpClientException) {
                outcomes += "failed"
            }

            override fun onResponse(call: Call<Map<*, *>, Any>, response: Any) {
                outcomes += "sent"
            }
        })
        // Waits until the call has asked for the user token, so the cancel lands while that
        // request is pending.
        assertTrue(runMainLooperUntil { pending != null })

        call.cancel()
        // The token arrives only after the cancel, so the call must report a failure and never
        // post, leaving the server with no device.
        pending!!.complete(UserAuthorizationData(fixture.userToken), null)
        assertTrue(runMainLooperUntil { outcomes.isNotEmpty() })
        assertEquals(listOf("failed"), outcomes)
        assertTrue(fixture.server.devices.isEmpty())
    }

    @Test
    fun callsWithAnUnknownUserTokenAreRefused() = runBlocking {
        // The delegate reads userToken each time it is called, so setting it before any fetch
        // sends this value, which the server refuses with code 40102.
        fixture.userToken = "not-a-user"
        fixture.platformAuthorizer()

        val result = ClientRegistrationService.Builder().endpoint(fixture.baseUrl).build()
            .registerClient(fixture.platformClient, null)
        assertEquals(40102, (result as Result.Failure).value.internalError?.errorCode)
    }
}
