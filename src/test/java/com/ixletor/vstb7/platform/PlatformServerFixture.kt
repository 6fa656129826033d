package com.ixletor.vstb7.platform

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.error.Error
import org.robolectric.RuntimeEnvironment
import platformserver.PlatformServer

/**
 * Starts the replacement platform server with its catalogue and builds the SDK's authorizers against it,
 * the way the app does (client from the catalogue, user token from a delegate).
 */
class PlatformServerFixture {
    /** The user token the delegate hands out. */
    var userToken = "graytv-user-token"
    val server = PlatformServer()
    val baseUrl = server.start()

    val authConfig: PlatformAuthConfig = PlatformAuthConfig.Builder()
        .id("graytv-android")
        .secret("graytv-android-secret")
        .xClientId("graytv-x-client")
        .tokenEndPointURL("$baseUrl/oauth2/token")
        .build()

    val platformClient: PlatformClient = DefaultDeviceInfoPlatformClient(id = "device-test-1", type = "androidmobile")

    fun platformAuthorizer(): PlatformAuthorizer = PlatformAuthorizer.Builder()
        .withConfig(authConfig)
        .userAuthorizationDelegate(object : UserAuthorizationDelegate {
            override fun fetchUserAuthorizationToken(callback: Callback<UserAuthorizationData, Error>) {
                callback.complete(UserAuthorizationData(userToken), null)
            }
        })
        .build(RuntimeEnvironment.getApplication())

    fun contentAuthorizer(): ContentAuthorizer =
        ContentAuthorizer.Builder(RuntimeEnvironment.getApplication(), baseUrl, baseUrl, licenseRefreshEndPoint = baseUrl, syndicationSSOEndPoint = baseUrl)
            .platformClient(platformClient)
            .build()

    fun close() {
        PlatformAuthorizer.getInstance()?.dispose()
        server.stop()
    }
}
