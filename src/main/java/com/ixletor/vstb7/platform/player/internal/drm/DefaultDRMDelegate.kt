/*
 * Fetches DRM license keys for the player. onKeyResponseRequired checks the request's license URL,
 * then fetchDRMKeys gets an access token from the PlatformAuthorizer singleton and POSTs the
 * request data to that URL with a Bearer Authorization header, all on an IO coroutine. A failed
 * POST may trigger a license refresh through the ContentAuthorizer, which re-enters fetchDRMKeys
 * with the refreshed license URL. currentErrorCount is shared across these nested calls and caps
 * how many refreshes run before the error reaches the callback. getDRMLicenseHeaders builds the
 * same Authorization header on demand.
 */
package com.ixletor.vstb7.platform.player.internal.drm

import android.annotation.SuppressLint
import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.http.callWith
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.platform.ContentAuthorizer
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.model.LicenseRefreshAsset
import com.ixletor.vstb7.platform.model.LicenseRefreshResponse
import com.ixletor.vstb7.platform.player.internal.defaultPlatformPlayerLogger
import com.ixletor.vstb7.platform.player.internal.httpClient
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.drm.DRMKeyRequest
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both contentAuthorizer and licenseRefreshAsset are nullable. The refresh path is entered only
 * when licenseRefreshAsset is non-null, and it calls refreshLicense only when contentAuthorizer is
 * also present.
 */
internal class DefaultDRMDelegate (internal val logger: Logger = defaultPlatformPlayerLogger,
                              private val contentAuthorizer: ContentAuthorizer?,
                              private val licenseRefreshAsset: LicenseRefreshAsset?) : DRMDelegate {

    /**
     * Counts refresh attempts made in the current chain of failed fetches. It is reset to 0 on a
     * successful fetch or when the retry limit ends the chain.
     */
    private  var currentErrorCount  = 0
    companion object {
        private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"
        private const val AUTHORIZATION_CALL_FAILURE_MSG = "Authorization call failed"
    }

    /**
     * Returns the success value, or throws CallInterruptedException carrying the Error. When the
     * error is an ExceptionalError, its internal exception is attached as well, so the calling
     * coroutine fails instead of continuing without a token.
     */
    private fun <T> extractResultOrFail(result: Result<T, Error>): T {
            when (result) {
                is Result.Success -> {
                    return result.value
                }
                is Result.Failure -> {
                    val failure = result.value
                    if (failure is ExceptionalError) {
                        throw CallInterruptedException(AUTHORIZATION_CALL_FAILURE_MSG, failure.internalException, failure)
                    } else {
                        throw CallInterruptedException(AUTHORIZATION_CALL_FAILURE_MSG, null, failure)
                    }
                }
            }
    }

    internal fun fetchDRMKeys(request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
        // Only IllegalArgumentException, which getAuthorizationToken throws when no
        // PlatformAuthorizer instance exists, is turned into a 66053 callback error here.
        val errorHandler = CoroutineExceptionHandler { _, exception ->
            when (exception) {
                is IllegalArgumentException -> {
                    logger.trace { "${exception.message}" }
                    callback.complete(
                        null,
                        ErrorUtils.Error(
                            66053,
                            "Drm Keys fetch failed",
                            exception.message
                        )
                    )
                }

            }
        }
        // Starts in a new scope not bound to any lifecycle, so this method returns at once and the
        // outcome arrives only through the callback.
        CoroutineScope(errorHandler).launch(Dispatchers.IO) {

            // The token is fetched before the call is built, so a failed authorization throws here
            // and no license request is sent.
            val authorizationToken = getAuthorizationToken()

            val call = httpClient.callWith<ByteArray, ByteArray> {
                url(request.defaultLicenseURL)

                header("Authorization", authorizationToken.toBearerAuthorizationHeader())

                // The raw request data is the POST body, and the response body is read back as the
                // key bytes.
                post(request.data)
            }
            val result = call.awaitResult()
            logger.trace { "fetching DRM keys" }
            when (result){

                is Result.Success -> {

                    currentErrorCount = 0
                    callback.complete(result.value, null)
                    logger.trace { "Drm Keys fetch success" }

                }

                is Result.Failure -> {
                    logger.trace { "Drm Licence Failure: ${result.value}" }
                    // Retry through a license refresh until the configured retry count (default 1) is reached
                    if (licenseRefreshAsset != null && currentErrorCount < (licenseRefreshAsset.drmLicenseRetryCount ?: 1) ) {
                        logger.trace { "refreshing license" }
                        contentAuthorizer?.let {
                            refreshLicense(
                                it,
                                licenseRefreshAsset,
                                request,
                                callback
                            )
                        } ?: run {
                            logger.error { "unable to refresh license due to missing content authorizer " }
                        }
                        // Counts this attempt toward the limit checked above, whether or not a
                        // content authorizer was present.
                        currentErrorCount++
                    } else {
                        // Reset so that a later, unrelated key request starts with the full retry
                        // budget.
                        currentErrorCount = 0
                        callback.complete(
                            null,
                            ErrorUtils.Error(
                                66053,
                                "Drm Keys fetch failed",
                                result.value
                            )
                        )
                    }
                }

            }
        }
    }

    /**
     * A missing PlatformAuthorizer instance throws IllegalArgumentException, and a failed
     * ensureAuthorization throws through extractResultOrFail. Otherwise the method returns the
     * bare access token, without the Bearer prefix.
     */
    private suspend fun getAuthorizationToken(): String {
        return withContext(Dispatchers.IO){
            val authorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException("PlatformAuthorizer instance is required")
            val authorizationData = extractResultOrFail(authorizer.ensureAuthorization())
            authorizationData.accessToken
        }
    }

    @SuppressLint("NewApi")
    private fun refreshLicense(
        contentAuthorizer: ContentAuthorizer,
        licenseRefreshAsset: LicenseRefreshAsset,
        request: DRMKeyRequest,
        callback: Callback<ByteArray, Error>
    ) {
        // Runs in its own scope. On success it starts a new fetchDRMKeys with the refreshed URL,
        // reusing the same callback, and that fetch sees the shared currentErrorCount.
        CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
            val refreshedLicense =
                contentAuthorizer.licenseRefresh(licenseRefreshAsset, emptyMap())
            if (refreshedLicense is Result.Success) {
                logger.trace { "obtained refreshed license" }
                val refreshedLicenseResponse = refreshedLicense.value as LicenseRefreshResponse
                val refreshedRequest = request.copy(refreshedLicenseResponse.licenseUrl)
                fetchDRMKeys(refreshedRequest, callback)
            } else if (refreshedLicense is Result.Failure) {

                val licenseRefreshError = refreshedLicense.value as Error
                logger.error { "failed to get refreshed license" }
                // Ends the chain with error 131589. The message uses the nested internal error
                // code when one exists, else the top-level error code.
                callback.complete(
                    null,
                    ErrorUtils.Error(
                        131589,
                        "Internal Error Code: ${licenseRefreshError.internalError?.errorCode ?: licenseRefreshError.errorCode} Internal error message: ${licenseRefreshError.errorMessage}",
                        "Got a failure response from licenseRefresh API",
                        licenseRefreshError.internalError
                    )
                )

            }
        }
    }

    /**
     * Example: token "abc" becomes "Bearer abc".
     */
    private fun String.toBearerAuthorizationHeader() = "$HTTP_HEADER_BEARER_AUTH_PREFIX " + this

    /**
     * Awaits the token in a fresh IO scope and returns a one-entry map. Authorization exceptions
     * surface to the caller through await.
     */
    override suspend fun getDRMLicenseHeaders(): Map<String, String> {
        return CoroutineScope(Dispatchers.IO).async(Dispatchers.IO) {
            val authorizationToken = getAuthorizationToken()
            mapOf("Authorization" to authorizationToken.toBearerAuthorizationHeader())

        }.await()

    }

    override fun onKeyResponseRequired(assetURL: String, request: DRMKeyRequest, callback: Callback<ByteArray, Error>) {
        logger.trace { "Drm Keys fetch enter" }
        // An empty URL fails at once with 66053, before any token is requested.
        if (request.defaultLicenseURL.isNotEmpty()) {

            fetchDRMKeys(request, callback)

        } else {

            callback.complete(
                null,
                ErrorUtils.Error(
                    66053,
                    "Drm Keys fetch failed",
                    "DRMKeyRequest default license URL is invalid (empty string)"
                )
            )
        }

    }

}
