/*
 * Obtains an OAuth access token by POSTing the client ID and secret to a token endpoint fixed at
 * construction, and offers this both as a callback API and as a suspend function. Both entry
 * points build the same call and pass a successful response through validateAuthResponse, so a
 * reply lacking an access token or token type becomes an Error rather than AuthorizationData.
 * Transport failures become an Error whose code ORs the client exception's error category with a
 * fixed value and whose message is the shared fetch-failure text.
 */
package com.ixletor.vstb7.platform.oauth2.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.http.errorCategory
import com.ixletor.vstb7.platform.internal._PlatormCoreInternals
import com.ixletor.vstb7.platform.oauth2.OAuthService
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData

/**
 * Shared message for every transport failure, whichever authorize variant reports it.
 */
private const val PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG = "AccessToken fetch failed"

internal class OAuthServiceImpl(
        defaultTokenEndPointURL: String,
        httpClient: HttpClient = _PlatormCoreInternals.platformHttpClient
) : OAuthService {

    private val defaultTokenEndPointURL = defaultTokenEndPointURL
    private val httpClient = httpClient

    /**
     * Only builds the call; nothing is sent until it is enqueued or awaited, so each authorize
     * invocation gets its own fresh call.
     */
    private fun buildAuthorizeCall(clientID: String, clientSecret: String): Call<AuthRequest, AuthResponse> {

        val requestBody = AuthRequest(clientID, clientSecret)
        return httpClient.callWith<AuthRequest, AuthResponse> {
            url(defaultTokenEndPointURL)
            post(requestBody)
        }
    }

    private fun processAuthorizationResponse(result: Result<AuthResponse, HttpClientException>): Result<AuthorizationData, Error> {
        return when (result) {
            is Result.Success -> validateAuthResponse(result.value)
            is Result.Failure -> Result.Failure(
                Error(
                    result.value.errorCategory() or 0x101,
                    PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG
                )
            )
        }
    }

    /**
     * Fails unless both accessToken and tokenType are non-empty; the error text embeds the
     * server's error and description fields, and the string template prints null for any that is
     * absent.
     */
    internal fun validateAuthResponse(authResponse: AuthResponse): Result<AuthorizationData, Error> {
        return if (authResponse.accessToken.isNullOrEmpty() || authResponse.tokenType.isNullOrEmpty()) {
            val errorCode = 0x20101
            Result.Failure(Error(errorCode, "error: ${authResponse.error}, desc: ${authResponse.errorDescription}"))
        } else {
            // requireNotNull narrows the nullable fields to String after the emptiness check
            // above.
            Result.Success(
                    AuthorizationData(
                            accessToken = requireNotNull(authResponse.accessToken),
                            tokenExpiresInSeconds = authResponse.tokenExpiresInSeconds,
                            tokenType = requireNotNull(authResponse.tokenType),
                            scope = authResponse.scope
                    )
            )
        }
    }

    override fun authorize(clientID: String, clientSecret: String, callback: Callback<AuthorizationData, Error>): Call<AuthRequest, AuthResponse> {
        val call = buildAuthorizeCall(clientID, clientSecret)
        // On every path exactly one of value or error is non-null when the caller's callback is
        // completed; on transport failure the exception is kept as the Error's cause.
        call.enqueue(object : com.ixletor.vstb7.http.Callback<AuthRequest, AuthResponse> {
            override fun onFailure(call: Call<AuthRequest, AuthResponse>, exception: HttpClientException) {
                callback.complete(null, Error(exception.errorCategory() or 0x101, PLATFORM_SERVICE_ACCESS_TOKEN_FETCH_FAILURE_MSG, exception))
            }

            override fun onResponse(call: Call<AuthRequest, AuthResponse>, response: AuthResponse) {
                val result = validateAuthResponse(response)
                when(result) {
                    is Result.Success -> callback.complete(result.value, null)
                    is Result.Failure -> callback.complete(null, result.value)
                }
            }
        })
        return call
    }

    override suspend fun authorize(clientID: String, clientSecret: String): Result<AuthorizationData, Error> {
        // Suspends until the response or failure arrives, then applies the same validation and
        // error mapping as the callback variant.
        return processAuthorizationResponse(buildAuthorizeCall(clientID, clientSecret).awaitResult())
    }
}
