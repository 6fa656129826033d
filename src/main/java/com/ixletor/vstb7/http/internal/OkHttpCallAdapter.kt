package com.ixletor.vstb7.http.internal

import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.CallInterruptedException
import com.ixletor.vstb7.http.Callback
import com.ixletor.vstb7.http.HttpClientException
import com.ixletor.vstb7.http.Response
import com.ixletor.vstb7.http.ResponseDeserializationException
import com.ixletor.vstb7.internal.FoundationInternals
import java.io.IOException
import java.lang.reflect.Type
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass
import kotlinx.coroutines.suspendCancellableCoroutine

// Lowest and highest HTTP status codes treated as a successful response
const val HTTP_SUCCESS_STATUS_CODE = 200
const val HTTP_SUCCESS_STATUS_CODE_RANGE = 399

/**
 * Define Http Call object and it's expected behaviour.
 * @param ReqBody Type of Request Object that need to be sent
 * @param ResBody Type of Response Object expected from server
 */
internal class OkHttpCallAdapter<ReqBody, ResBody> (okHttpCall: okhttp3.Call, override val request : OkHttpRequestAdapter<ReqBody>,
                                           private val responseType : Type) : Call<ReqBody, ResBody> {

    private val call: okhttp3.Call = okHttpCall

    private var privateResponse : Response<out ResBody> ?= null

    /**
     * Bridges enqueue() to a coroutine. Cancelling the coroutine cancels the OkHttp call. The
     * failure that follows is reported to a continuation that is already cancelled, so kotlinx
     * ignores it.
     */
    override suspend fun await(): ResBody = suspendCancellableCoroutine { cancellableContinuation ->

        // Arrange call.cancel() if the job is cancelled
        cancellableContinuation.invokeOnCancellation {
            cancel()
        }

        enqueue(object : Callback<ReqBody,ResBody> {
            override fun onFailure(call: Call<ReqBody, ResBody>, exception: HttpClientException) {
                cancellableContinuation.resumeWithException(exception)
            }

            override fun onResponse(call: Call<ReqBody, ResBody>, response: ResBody & Any) {
                cancellableContinuation.resume(response)
            }
        })
    }

    /**
     * Cancels the in-flight request. Once call cancels it throws an exception
     */
    override fun cancel() {
        call.cancel()
    }

    /**
     * Creates a shallow copy of this call.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Schedules the request to be executed at some point in the future.
     * @param responseCallback Callback will be executed by adapter
     */
    override fun enqueue(responseCallback: Callback<ReqBody,ResBody>) {

        call.enqueue(object : okhttp3.Callback {
            // OkHttp reports both transport errors and cancel() here. Both reach the callback as
            // CallInterruptedException.
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                responseCallback.onFailure( this@OkHttpCallAdapter,
                    CallInterruptedException("Call failed with an exception", e))
            }

            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {

                try {
                    logResponseOrigin(response)

                    val adapter = OkHttpResponseAdapter<ResBody & Any>(response,responseType)
                    privateResponse = adapter

                    // Only logs a warning on a type mismatch. It never fails the call.
                    validateResponse()


                    // The range 200..399 is inclusive, so an unfollowed 3xx counts as success. For
                    // example, 302 goes to onResponse, while 404 or 500 is parsed as an error
                    // body.
                    if( adapter.code in HTTP_SUCCESS_STATUS_CODE..HTTP_SUCCESS_STATUS_CODE_RANGE ) {
                        responseCallback.onResponse(this@OkHttpCallAdapter, adapter.body)
                    } else {

                        responseCallback.onFailure(this@OkHttpCallAdapter,
                                                   OkHttpErrorHandler().errorResponseConversion(adapter.body) )
                    }


                } catch (e: ResponseDeserializationException) {

                    // If adapter construction threw, nothing was stored yet. Record a body-less
                    // response so response is not null once a response arrived.
                    if (privateResponse == null) {
                        privateResponse = OkHttpNoBodyResponseAdapter(response)
                    }

                    responseCallback.onFailure(this@OkHttpCallAdapter, e)
                }
            }
        })
    }

    @Throws(CallInterruptedException::class, ResponseDeserializationException::class)
    override fun execute(): ResBody & Any {

        val response = try {
            call.execute()
        } catch (e: IOException) {
            // Maps IOException the same way as enqueue(), so sync and async callers see one
            // exception type.
            throw CallInterruptedException("Call failed with an exception", e)
        }

        try {

            logResponseOrigin(response)

            val adapter = OkHttpResponseAdapter<ResBody & Any>(response,responseType)
            privateResponse = adapter

            validateResponse()

            return adapter.body

        } finally {

            // Runs even when adapter construction throws, so response reflects any received
            // response while the exception still propagates. A transport failure exits before this
            // block and leaves the response null.
            if (privateResponse == null) {
                privateResponse = OkHttpNoBodyResponseAdapter(response)
            }
        }

    }

    @SuppressWarnings("checkstyle:NoFinalizer")
    constructor(okHttpCall: okhttp3.Call ,request : OkHttpRequestAdapter<ReqBody>, responseClass: KClass<ResBody & Any>): this(okHttpCall, request, responseClass.java)

    /**
     * Manually configured to log origin of response
     * @param okHttpResponse OkHttpResponse Object
     */
    private fun logResponseOrigin(okHttpResponse : okhttp3.Response) {

        // OkHttp also sets cacheResponse when a cached entry was revalidated over the network, so
        // such responses are logged as cache hits.
        if (okHttpResponse.cacheResponse != null) {

            "Response is retrieved from cache!".also { logMsg -> FoundationInternals.logger.info { logMsg }}

        } else {

            "Response is retrieved from network!".also { logMsg -> FoundationInternals.logger.info { logMsg }}
        }
    }

    /**
     * Validate obtained Response with expected one
     */
    private fun validateResponse() {
        response?.body?.javaClass?.also { res ->
            if( res != this.responseType ) {
                "Obtained Response doesn't match with Expected Response!"
                    .also { logMsg-> FoundationInternals.logger.warn { logMsg } }
            }
        }

    }

    /**
     * Null until a response arrives, and still null after a transport failure.
     */
    override val response: Response<out ResBody>? get() = privateResponse

}
