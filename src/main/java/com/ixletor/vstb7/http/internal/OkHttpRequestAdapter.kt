/*
 * Builds OkHttp requests through a fluent builder and exposes the built request as a library
 * Request. RequestBuilder holds three pieces of state: an OkHttp Request.Builder for method and
 * headers, a separate HttpUrl.Builder for the URL, and the last body passed to delete, post or
 * put. Each call changes that state and returns the same builder. build() puts the URL into the
 * request, builds it through OkHttp3Instrumentation, traces it, and wraps it with the stored body.
 * The adapter copies url, method and headers from the built request once, at construction.
 */
package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.internal.FoundationInternals
import java.lang.reflect.Type
import kotlin.reflect.KClass
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Keeps the body object as it was given, next to the OkHttp request, whose own body holds only the
 * serialised form.
 */
internal class OkHttpRequestAdapter<RequestBody> private constructor(
    internal val internalRequest: okhttp3.Request,
    requestBody: RequestBody?
) : Request<RequestBody> {
    override val url = internalRequest.url.toUrl()
    override val method: String = internalRequest.method
    override val headers = internalRequest.headers.toMap()
    override val body: RequestBody? = requestBody

    @Instrumented
    internal class RequestBuilder<ReqBody>(private val requestType: Type) : Request.Builder<ReqBody> {

        constructor(requestClass: KClass<ReqBody & Any>) : this(requestClass.java as Type)

        private val requestBuilder = okhttp3.Request.Builder()
        /**
         * Starts empty, and url() replaces it completely, so query parameters and path segments
         * added before url() are lost. HttpUrl.Builder.build() needs a scheme and host, so url()
         * has to be called before build().
         */
        private var urlBuilder: HttpUrl.Builder = HttpUrl.Builder()
        private var requestBody: ReqBody? = null

        private fun logRequest(request: okhttp3.Request) {
            FoundationInternals.logger.trace { "$request\nRequest Body: $requestBody" }
        }

        override fun addQueryParam(name: String, value: String?, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            if (alreadyEncoded) {
                // In encoded mode, existing percent escapes are kept as given; the other branch
                // escapes the name and value. A null value adds the name with no value.
                urlBuilder.addEncodedQueryParameter(name, value)
            } else {
                urlBuilder.addQueryParameter(name, value)
            }
            return this
        }

        override fun build(): OkHttpRequestAdapter<ReqBody> {
            requestBuilder.url(urlBuilder.build())
            val request = OkHttp3Instrumentation.build(requestBuilder)
            logRequest(request)
            return OkHttpRequestAdapter(request, requestBody)
        }

        override fun delete(body: ReqBody?): RequestBuilder<ReqBody> {
            requestBody = body
            // A null body goes to OkHttp as null and is not serialised.
            requestBuilder.delete(body?.let { it.convertToOkHttpRequestBody(requestType) })
            return this
        }

        override fun get(): RequestBuilder<ReqBody> {
            requestBuilder.get()
            return this
        }

        override fun head(): RequestBuilder<ReqBody> {
            requestBuilder.head()
            return this
        }

        override fun header(name: String, value: String): RequestBuilder<ReqBody> {
            // OkHttp's header() replaces any value already set under that name, so the later call
            // wins; headers() below does the same for each entry.
            requestBuilder.header(name, value)
            return this
        }

        override fun headers(headers: Map<String, String>): RequestBuilder<ReqBody> {
            headers.forEach { (name, value) -> requestBuilder.header(name, value) }
            return this
        }

        override fun pathSegment(path: String): RequestBuilder<ReqBody> {
            // addPathSegments splits on '/', so "a/b" adds two segments.
            urlBuilder.addPathSegments(path)
            return this
        }

        override fun post(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.post(body.convertToOkHttpRequestBody(requestType))
            return this
        }

        override fun put(body: ReqBody): RequestBuilder<ReqBody> {
            requestBody = body
            requestBuilder.put(body.convertToOkHttpRequestBody(requestType))
            return this
        }

        override fun queryParameters(params: Map<String, String>, alreadyEncoded: Boolean): RequestBuilder<ReqBody> {
            params.forEach { (name, value) -> addQueryParam(name, value, alreadyEncoded) }
            return this
        }

        override fun url(url: String): RequestBuilder<ReqBody> {
            urlBuilder = url.toHttpUrl().newBuilder()
            return this
        }
    }
}
