/*
 * Wraps an HTTP call so that it is sent only after two authorizations succeed: first platform
 * authorization from the PlatformAuthorizer, then user authorization data from its delegate. Once
 * both tokens arrive, a new call is built from the wrapped call's request, the configured headers,
 * and the Authorization, X-Authorization and X-Client-Id headers, and that new call is the one
 * that runs. enqueue chains these steps through callbacks, await suspends on enqueue, and execute
 * runs the suspending versions inside runBlocking. request and response read whichever call is
 * current, and cancel uses the shared cancelled flag to stop a call created after cancel was
 * invoked.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.async.Callback
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ExceptionalError
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.platform.toBearerAuthorizationHeader
import com.ixletor.vstb7.platform.PlatformAuthorizer
import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.ixletor.vstb7.util.convertToResult
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class AuthorizedHttpCall<ReqBody, ResBody>(
    private val platformAuthorizer: PlatformAuthorizer,
    private val internalHttpClient: HttpClient,
    private val requestSerializationType: Type,
    private val responseDeSerializationType: Type,
    private val internalCall: Call<ReqBody, ResBody>) : Call<ReqBody, ResBody> {

    /**
     * Convenience constructor that passes the Java classes of the given Kotlin classes as the
     * serialization and deserialization types.
     */
    constructor(platformAuthorizer: PlatformAuthorizer,
                internalHttpClient: HttpClient,
                requestSerializationClass: KClass<ReqBody & Any>,
                responseDeSerializationClass: KClass<ResBody & Any>,
                internalCall: Call<ReqBody, ResBody>):
            this(platformAuthorizer, internalHttpClient,
                    requestSerializationType = requestSerializationClass.java,
                    responseDeSerializationType = responseDeSerializationClass.java, internalCall = internalCall)

    companion object {

        // Message for the CallInterruptedException raised when either authorization step fails.
        private const val INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG: String = "Internal Authorization call failed"

    }

    private var authCall: Call<*, *>? = null;
    /**
     * Volatile so that a cancel() made on one thread is seen by the authorization callback that
     * later builds the real call.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Starts as the wrapped call and is replaced by the authorized call once the tokens are
     * obtained; request, response and cancel all act on whichever call is current.
     */
    private var newInternalCall: Call<ReqBody, ResBody> = internalCall

    /**
     * Forwards the delegate's result to the callback unchanged, and throws IllegalStateException
     * if the delegate reports neither data nor error.
     */
    private fun acquireUserAuthorizationData(callback: Callback<UserAuthorizationData, Error>) {
        _PlatormCoreInternals.logger.trace { "enter" }

        platformAuthorizer.userAuthorizationDelegate.fetchUserAuthorizationToken { userAuthorizationData, error ->
            when {
                userAuthorizationData != null -> callback.complete(userAuthorizationData, null)
                error != null -> callback.complete(null, error)
                else -> {
                    throw IllegalStateException("Either userAuth (or) Error should be non-null")
                }
            }
        }
    }

    /**
     * Suspending form used by execute: AcquireUserAuthorizationCallback resumes the continuation,
     * and cancelling the coroutine cancels this call.
     */
    private suspend fun acquireUserAuthorizationData(): Result<UserAuthorizationData, Error> = suspendCancellableCoroutine { cancellableContinuation ->

        cancellableContinuation.invokeOnCancellation { cancel() }

        acquireUserAuthorizationData(AcquireUserAuthorizationCallback(cancellableContinuation))
    }

    /**
     * Used on the blocking path: returns the success value or throws CallInterruptedException,
     * attaching the underlying exception when the error is an ExceptionalError.
     */
    private fun <T> extractResultOrFail(result: Result<T, Error>): T {
        return when (result) {
            is Result.Success -> result.value
            is Result.Failure -> when (val ex = result.value) {
                is ExceptionalError -> {
                    throw CallInterruptedException(INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG, ex.internalException, ex)
                }
                else -> {
                    throw CallInterruptedException(INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG, null, ex)
                }
            }
        }
    }

    /**
     * Used on the enqueue path: returns the success value, or reports the failure to the callback
     * as a CallInterruptedException and returns null so the caller stops without sending the
     * request.
     */
    private fun <T> extractResultOrNotifyFailure(result: Result<T, Error>, callback: com.ixletor.vstb7.http.Callback<ReqBody, ResBody>): T? {
        return when (result) {
            is Result.Success -> result.value
            is Result.Failure -> {
                _PlatormCoreInternals.logger.warn { "Authorization Failure: ${result.value}" }

                // 259 is the standard authorization error code
                if (result.value.componentErrorCode != 259) {
                    _PlatormCoreInternals.logger.warn { "Non-standard auth error code: ${result.value.componentErrorCode} Error: ${result.value})" }
                }

                when (val error = result.value) {
                    is ExceptionalError -> callback.onFailure(internalCall,
                            CallInterruptedException(INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG, error.internalException, error))
                    else -> callback.onFailure(internalCall,
                            CallInterruptedException(INTERNAL_AUTHORIZATION_CALL_FAILURE_MSG, null, error))
                }

                null
            }
        }
    }

    /**
     * Delegates to enqueue and suspends until AwaitCallback resumes with the body or the failure;
     * cancelling the coroutine cancels this call.
     */
    override suspend fun await(): ResBody = suspendCancellableCoroutine { cancellableContinuation ->

        cancellableContinuation.invokeOnCancellation { cancel() }

        enqueue(AwaitCallback(cancellableContinuation))
    }

    override fun cancel() {
        // Set first so that an authorized call built after this point is cancelled before it is
        // enqueued.
        cancelled = true
        authCall?.cancel()
        newInternalCall.cancel()
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    override fun enqueue(responseCallback: com.ixletor.vstb7.http.Callback<ReqBody, ResBody>) {
        _PlatormCoreInternals.logger.trace { "enqueue authorized call ${this.platformAuthorizer}" }

        platformAuthorizer.ensureAuthorization { authorizationData, error ->
            when (val authData = extractResultOrNotifyFailure(convertToResult(authorizationData, error), responseCallback)) {
                // The failure was already delivered to responseCallback, so nothing further runs.
                null -> {
                }
                else -> {
                    acquireUserAuthorizationData { userAuthorizationData, e ->
                        when (val userAuth = extractResultOrNotifyFailure(convertToResult(userAuthorizationData, e), responseCallback)) {
                            null -> {
                            }
                            else -> {

                                // The rebuilt request copies the wrapped request, then adds the
                                // configured headers, then the bearer access token, the raw user
                                // access token and the client id.
                                newInternalCall = internalHttpClient.callWith(requestSerializationType, responseDeSerializationType) {

                                    this.buildWith(internalCall.request)

                                    platformAuthorizer.platformAuthConfig.headers?.forEach {
                                        this.header(name = it.key, value = it.value)
                                    }

                                    this.header(name = "Authorization", value = authData.accessToken.toBearerAuthorizationHeader())
                                    this.header(name = "X-Authorization", value = userAuth.accessToken)
                                    this.header(name = "X-Client-Id", value = platformAuthorizer.platformAuthConfig.xClientID)
                                }

                                // A cancel() made during authorization only reached the earlier
                                // call, so the new call is cancelled here before it is enqueued.
                                if (cancelled) {
                                    newInternalCall.cancel()
                                }
                                newInternalCall.enqueue(responseCallback)
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread until both authorizations and the request finish; an authorization
     * failure surfaces as CallInterruptedException from extractResultOrFail.
     */
    @Throws(InterruptedException::class)
    override fun execute(): ResBody & Any {
        return runBlocking {
            val authData = extractResultOrFail(platformAuthorizer.ensureAuthorization())
            val userAuth = extractResultOrFail(acquireUserAuthorizationData())

            // Uses the same header layout as the enqueue path, so both paths send identical
            // authorized requests.
            newInternalCall = internalHttpClient.callWith(requestSerializationType, responseDeSerializationType) {

                this.buildWith(internalCall.request)

                platformAuthorizer.platformAuthConfig.headers?.forEach {
                    this.header(name = it.key, value = it.value)
                }

                this.header(name = "Authorization", value = authData.accessToken.toBearerAuthorizationHeader())
                this.header(name = "X-Authorization", value = userAuth.accessToken)
                this.header(name = "X-Client-Id", value = platformAuthorizer.platformAuthConfig.xClientID)
            }

            // checkNotNull turns a null body from await into IllegalStateException, which matches
            // the non-null return type.
            checkNotNull(newInternalCall.await())
        }
    }

    /**
     * Returns the wrapped call's request until authorization completes, and the rebuilt call's
     * request afterwards.
     */
    override val request: Request<ReqBody> get() {
        return newInternalCall.request
    }

    override val response: Response<out ResBody>? get() {
        return newInternalCall.response
    }

}
