package com.ixletor.vstb7.platform.oauth2

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * A service interface for OAuth integration.
 */
interface OAuthService {
    /**
     * Asynchronously authorizes with the provided client ID and client secret using OAuth 2.0.
     */
    suspend fun authorize(clientID: String, clientSecret: String): Result<AuthorizationData, out Error>

    /**
     * Callback form of authorize for callers outside a coroutine; it returns the Call issued for
     * the request.
     */
    fun authorize(clientID: String, clientSecret: String, callback: Callback<AuthorizationData, Error>): Call<*, *>
}
