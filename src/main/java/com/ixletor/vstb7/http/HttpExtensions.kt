package com.ixletor.vstb7.http

import com.ixletor.vstb7.async.Result

public const val INVALID_REQUEST_MSG: String = "Invalid request passed"

/**
 * Returns a [Result] for a [call]
 *
 * @param ReqBody the request body type
 * @param ResBody the response body type
 */
@Suppress("UNCHECKED_CAST")
public suspend fun <ReqBody, ResBody> Call<ReqBody, ResBody>.awaitResult(): Result<ResBody, HttpClientException> {
    // Only HttpClientException becomes a Failure; any other exception thrown by await() propagates
    // to the caller unchanged.
    return try {
        Result.Success<ResBody?, HttpClientException>(await())
    } catch (exception: HttpClientException) {
        Result.Failure<ResBody?, HttpClientException>(exception)
    } as Result<ResBody, HttpClientException>
}

/**
 * Extension helper method for feeding data into a [Request.Builder] from
 * a pre-built [request].
 *
 * @param ReqBody the request body type
 * @param request the prebuilt request from which to feed url, headers, etc
 */
public fun <ReqBody> Request.Builder<ReqBody>.buildWith(
    request: Request<ReqBody>
) {
    url(request.url.toString())
    headers(request.headers)
    // Matching uses the exact uppercase constants; any other method string falls to else and
    // leaves the builder's method as it was.
    when (request.method) {
        Request.METHOD_GET -> {
            get()
        }

        Request.METHOD_PUT -> {
            put(request.body ?: throw IllegalArgumentException(INVALID_REQUEST_MSG))
        }

        Request.METHOD_HEAD -> {
            head()
        }

        Request.METHOD_POST -> {
            post(request.body ?: throw IllegalArgumentException(INVALID_REQUEST_MSG))
        }

        Request.METHOD_DELETE -> {
            // Builder.delete accepts null, so a bodiless DELETE request is passed through as is.
            delete(request.body)
        }

        else -> Unit
    }
}

/**
 * Returns a [Call] using the default instance of [ReqBody] and [ResBody]
 * constructed via the provided [builder] lambda.
 *
 * @param ReqBody the request body type
 * @param ResBody the response body type
 * @param builder a lambda for customising the request
 */
public inline fun <reified ReqBody : Any, reified ResBody : Any> Call.Factory.callWith(
    noinline builder: Request.Builder<ReqBody>.() -> Unit
): Call<ReqBody, ResBody> = callWith<ReqBody, ResBody>(
    ReqBody::class,
    ResBody::class,
    builder
)

/**
 * Maps the exception to its error category code.
 */
public fun HttpClientException.errorCategory(): Int = when (this) {
    is CallInterruptedException -> 65536
    is ResponseDeserializationException -> 131072
}
