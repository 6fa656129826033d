/*
 * Wraps HttpClient calls in AuthorizedHttpCall so that requests go out through the platform
 * authorizer, and maps the platform's response envelopes to Result values. awaitPlatformResult
 * waits for a call and turns an HTTP 401 into an authorization Error, disposing the token. It maps
 * interrupted or undeserializable calls to coded Errors, and it records the last successful
 * non-GET request in file-level state. The resolveService*Result functions should run after it: if
 * a request was recorded, they latch the server clock from the envelope header and clear the
 * record. They then unwrap the envelope's data or return a platform failure Error.
 * platformServiceTime extrapolates the current server time from that latch.
 */
@file:JvmName("HttpClientExtensions")

package com.ixletor.vstb7.platform

import android.os.SystemClock
import com.ixletor.vstb7.async.Result
import com.ixletor.vstb7.error.Error
import com.ixletor.vstb7.error.ErrorUtils
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.http.awaitResult
import com.ixletor.vstb7.platform.internal.AuthorizedHttpCall
import com.ixletor.vstb7.platform.internal.PlatformAuthorizerImpl
import com.ixletor.vstb7.platform.internal.logger
import com.ixletor.vstb7.platform.model.DataResponse
import com.ixletor.vstb7.platform.model.MultiDataResponse
import com.ixletor.vstb7.platform.model.NoDataResponse
import com.ixletor.vstb7.platform.model.SingleDataResponse
import com.ixletor.vstb7.platform.model.isSuccess
import com.ixletor.vstb7.platform.model.toError
import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Prefix that toBearerAuthorizationHeader puts before a token, separated by a single space.
 */
private const val HTTP_HEADER_BEARER_AUTH_PREFIX = "Bearer"

/**
 * *[HttpClient.callWith] overload with similar syntax but adds authorization headers for the [PlatformAuthorizer]
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.authorizedCallWith(platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException(
    CREATE_AUTHORIZER_PRECONDITION_MSG
), noinline builder: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, ResBody> {
    // If the caller omits platformAuthorizer, the default is evaluated on each call and throws
    // IllegalArgumentException when no instance exists yet, so the authorizer must be created
    // first. The plain call built by callWith is wrapped, and the wrapper is handed the same body
    // classes.
    return AuthorizedHttpCall(platformAuthorizer, this,
        ReqBody::class, ResBody::class, this.callWith(ReqBody::class, ResBody::class, builder))
}

/**
 * *[HttpClient.callWith] overload with similar syntax but adds authorization headers for the [PlatformAuthorizer]
 */
fun <ReqBody, ResBody> HttpClient.authorizedCallWith(platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException(
    CREATE_AUTHORIZER_PRECONDITION_MSG
), requestSerializationType: Type, responseDeSerializationType: Type, builder: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, ResBody> {
    // Overload for bodies whose types a class literal cannot express. The same Type objects go
    // both to the wrapper and to the inner callWith, so they must agree.
    return AuthorizedHttpCall(platformAuthorizer, this,
        requestSerializationType, responseDeSerializationType,
        this.callWith(requestSerializationType, responseDeSerializationType, builder))
}

//region No Data Service Extensions
/**
 * *[HttpClient.callWith] overload for a service request input and returns [NoDataResponse]
 */
inline fun <reified ReqBody : Any> HttpClient.noDataAuhtorizedCallWith(platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException(
    CREATE_AUTHORIZER_PRECONDITION_MSG
), noinline builder: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, NoDataResponse> {

    // NoDataResponse has no type parameter, so its plain Java class is enough as the
    // deserialization type.
    return AuthorizedHttpCall(
            platformAuthorizer,
            this, ReqBody::class.java,
            NoDataResponse::class.java,
            this.callWith(requestSerializationType = ReqBody::class.java,
                    responseDeSerializationType = NoDataResponse::class.java, build = builder)
    )
}

/**
 * Extension function for a [Result] of a [NoDataResponse]
 */
fun Result<NoDataResponse, Error>.resolveServiceNoDataResult(): Result<Unit, Error> {
    logger.trace { "Result is $this" }
    // A transport or authorization Failure passes through unchanged, and the latch is not touched.
    return when (this) {
        is Result.Failure -> Result.Failure(value)
        is Result.Success -> {

            // requestBody is set only by awaitPlatformResult after a successful non-GET call.
            // Clearing it means only the first envelope resolved after such a call updates the
            // server latch time.
            if (requestBody != null) {
                updateServerLatchTime(value)
                requestBody = null
            }

            // Success is read from the envelope, not the HTTP status, so a 2xx response can still
            // become a Failure here.
            if (value.isSuccess()) {
                Result.Success(Unit)
            } else {
                // 131334 is the shared code for a platform-reported failure. The envelope's
                // subErrors become the internal error.
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}
//endregion

//region Single Data Service Extensions
/**
 * *[HttpClient.callWith] overload for a service request input and returns [SingleDataResponse]
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.singleDataAuhtorizedCallWith(platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException(
    CREATE_AUTHORIZER_PRECONDITION_MSG
), noinline builder: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, SingleDataResponse<ResBody>> {
    // Type erasure would drop ResBody, so Moshi's Types builds the full generic type at runtime;
    // for example, ResBody = User yields SingleDataResponse<User> for deserialization.
    val type: ParameterizedType =
        Types.newParameterizedType(
                SingleDataResponse::class.java,
                ResBody::class.java
        )

    return AuthorizedHttpCall(platformAuthorizer,
        this, ReqBody::class.java,
        type,
        this.callWith(requestSerializationType = ReqBody::class.java,
                responseDeSerializationType = type,
                build = builder)
    )
}

/**
 * Extension function for a [Result] of a [SingleDataResponse]
 */
fun <T> Result<SingleDataResponse<T>, Error>.resolveServiceSingleDataResult(): Result<T, Error> {
    logger.trace { "Result is $this" }
    return when (this) {
        is Result.Failure -> Result.Failure(value)
        is Result.Success -> {
            if (requestBody != null) {
                updateServerLatchTime(value)
                requestBody = null
            }
            if (value.isSuccess()) {
                // A successful envelope with null data throws IllegalStateException here instead
                // of returning a Failure.
                Result.Success(checkNotNull(value.data) { "data cannot be null on success" })
            } else {
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}
//endregion

//region Data Request Extensions
const val CREATE_AUTHORIZER_PRECONDITION_MSG = "PlatformAuthorizer must be created"

const val PLATFORM_SERVICE_FAILURE_MSG = "Platform Service Returned Failure"

private const val UNAUTHROIZED_HTTP_STATUS_CODE = 401

// Last non-GET request; its response is used to update the server latch time
private var requestBody: Request<*>? = null

/**
 * Makes an await [Result] call to the [Call] and ensures proper error mapping takes place when
 * working with Data Response returned from the Platform
 */
suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitPlatformResult(): Result<ResBody, Error> {
    logger.trace { "awaiting result" }
    // The 401 check below reads response after this await, so response must be populated by then.
    val result = awaitResult()
    logger.trace { "responseCode = ${response?.code}" }
    // A 401 takes priority over the awaited result, so even a Success becomes the authorization
    // Failure.
    return inferInvalidAccessError(response)?.let { Result.Failure(it) } ?: when (result) {
        is Result.Success -> {

            // Only non-GET requests are recorded, so GET responses never move the server latch
            // time.
            if (request.method != "GET") {
                requestBody = request
            }
            // The body is returned as is; envelope success is checked later by the
            // resolveService*Result functions.
            Result.Success(result.value)
        }
        is Result.Failure -> when (val error = result.value) {
            is CallInterruptedException -> Result.Failure(ErrorUtils.Error(
                errorCode = 65796,
                    errorMessage =  "Call interrupted because of Network Issues",
                    internalError = response.getInternalError(65796, "Call interrupted because of Network Issues")))
            is ResponseDeserializationException -> Result.Failure(
                ErrorUtils.Error(
                    errorCode = 131333,
                    errorMessage =  "Invalid response type from Server",
                    internalError = response.getInternalError(131333, "Invalid response type from Server")
                )
            )
        }
    }
}

/**
 * When the body is a DataResponse envelope, its subErrors are used and errorCode and errorMessage
 * are ignored. A null response, a null body or any other body yields a plain Error with the given
 * code and message.
 */
private fun Response<*>?.getInternalError(
    errorCode : Int,
    errorMessage : String = "Unknown Error Occurred") = when (val body = this?.body) {
    is DataResponse -> {
        body.header.subErrors.toError()
    }
else -> ErrorUtils.Error(
    errorCode,
    errorMessage
)
}

/**
 * Returns null for any status other than 401, including a null response. The token is disposed
 * only when the current authorizer is a PlatformAuthorizerImpl.
 */
fun inferInvalidAccessError(response: Response<*>?, contextDescription: String? = null): Error? {
    return if (response?.code == UNAUTHROIZED_HTTP_STATUS_CODE) {
        (PlatformAuthorizer.getInstance() as? PlatformAuthorizerImpl)?.disposeAuthToken()
        ErrorUtils.Error(
            errorCode = 131330,
            errorMessage = "Not Authorized to perform the Request",
            contextDescription = contextDescription,
            internalError = response.getInternalError(131330, "Not Authorized to perform the Request")
        )
    } else null
}

/**
 * -1 marks that no server time has been latched yet.
 */
private var PLATFORM_SERVICE_LATCH_TIME_MS = -1L
/**
 * elapsedRealtime reading taken when the server time was latched; read only while the latch is
 * set.
 */
private var PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = -1L
@Synchronized
fun platformServiceTime(): Long {
    // Returns -1 until a latch exists. Otherwise it adds the local time elapsed since the latch;
    // for example, a latch of 1,000,000 taken at elapsed 5,000 gives 1,003,000 at elapsed 8,000.
    // elapsedRealtime keeps counting through deep sleep, so wall-clock changes do not affect the
    // result.
    return if (PLATFORM_SERVICE_LATCH_TIME_MS == -1L) PLATFORM_SERVICE_LATCH_TIME_MS else
        PLATFORM_SERVICE_LATCH_TIME_MS + (SystemClock.elapsedRealtime() - PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS)
}

@Synchronized
private fun updateServerLatchTime(response: DataResponse) {
    PLATFORM_SERVICE_LATCH_TIME_MS = response.header.systemTime
    // A header systemTime of -1 resets the latch to unset and leaves the local reading alone, so
    // platformServiceTime returns -1 again.
    if (PLATFORM_SERVICE_LATCH_TIME_MS != -1L) {
        PLATFORM_SERVICE_LATCH_UPDATE_LOCAL_MS = SystemClock.elapsedRealtime()
    }
}
//endregion

//region Http Rquest Extensions
const val HTTP_HEADER_X_CLIENT_ID_KEY = "X-Client-Id"
const val HTTP_HEADER_X_AUTHORIZATION_KEY = "X-Authorization"
const val HTTP_HEADER_AUTHORIZATION_KEY = "Authorization"
private const val HTTP_HEADER_BASIC_AUTH_PREFIX = "Basic"

/**
 * Only prefixes the receiver, so "abc" becomes "Basic abc"; any encoding of the credentials must
 * already be done by the caller.
 */
fun String.toBasicAuthorizationHeader() = "$HTTP_HEADER_BASIC_AUTH_PREFIX $this"
/**
 * Same format as the Basic variant, but with the Bearer prefix and limited to this module.
 */
internal fun String.toBearerAuthorizationHeader() = "$HTTP_HEADER_BEARER_AUTH_PREFIX $this"
//endregion

//region Multi Data Service Extensions
/**
 * *[HttpClient.callWith] overload for a service request input and returns [MultiDataResponse]
 */
inline fun <reified ReqBody : Any, reified ResBody : Any> HttpClient.multiDataAuhtorizedCallWith(platformAuthorizer: PlatformAuthorizer = PlatformAuthorizer.getInstance() ?: throw IllegalArgumentException(
    CREATE_AUTHORIZER_PRECONDITION_MSG
), noinline builder: Request.Builder<ReqBody>.() -> Unit): Call<ReqBody, MultiDataResponse<ResBody>> {
    // Builds MultiDataResponse<ResBody> at runtime for the same erasure reason as the single-data
    // variant.
    val type: ParameterizedType =
        Types.newParameterizedType(
                MultiDataResponse::class.java,
                ResBody::class.java
        )

    return AuthorizedHttpCall(platformAuthorizer,
        this, ReqBody::class.java,
        type,
        this.callWith(requestSerializationType = ReqBody::class.java,
                responseDeSerializationType = type,
                build = builder)
    )
}

/**
 * Extension function for a [Result] of a [MultiDataResponse]
 */
fun <T> Result<MultiDataResponse<T>, Error>.resolveServiceMultiDataResult(): Result<List<T>, Error> {
    logger.trace { "Result is $this" }
    return when (this) {
        is Result.Failure -> Result.Failure(value)
        is Result.Success -> {

            // Same one-shot latch update as the single and no-data resolvers.
            if (requestBody != null) {
                updateServerLatchTime(value)
                requestBody = null
            }

            if (value.isSuccess()) {
                // Unlike the single-data resolver, data is returned without a null check.
                Result.Success(value.data)
            } else {
                Result.Failure(
                    ErrorUtils.Error(
                        errorCode = 131334,
                        errorMessage = PLATFORM_SERVICE_FAILURE_MSG,
                        internalError = value.header.subErrors.toError()
                    )
                )
            }
        }
    }
}
//endregion
