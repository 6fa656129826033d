package com.ixletor.vstb7.http.internal

import com.newrelic.agent.android.instrumentation.Instrumented
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation
import com.ixletor.vstb7.http.Call
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.HttpLogLevel
import com.ixletor.vstb7.http.Request
import com.ixletor.vstb7.http.buildWith
import com.ixletor.vstb7.http.isRunningHTTPClientUnitTests
import com.ixletor.vstb7.util.applicationContext
import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.getCacheQuota
import java.io.File
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

/**
 * An HttpClient that uses OkHttp to execute HTTP requests.
 * @param httpClient OkHttp Client Object. It holds all configurations that http client can support
 */

@Instrumented
internal class OkHttpClientAdapter(httpClient: OkHttpClient) : HttpClient {

    private val okHttpClient: OkHttpClient = httpClient

    override val callTimeoutMillis: Int get() = okHttpClient.callTimeoutMillis
    override val connectTimeoutMillis: Int get() = okHttpClient.connectTimeoutMillis
    override val readTimeoutMillis: Int get() = okHttpClient.readTimeoutMillis
    override val writeTimeoutMillis: Int get() = okHttpClient.writeTimeoutMillis

    /**
     * OkHttp's newBuilder() copies this client's settings and interceptors. Wrapping it runs the
     * builder's init again.
     */
    override fun newBuilder(): HttpClient.Builder = OkHttpClientBuilder(okHttpClient.newBuilder())

    override fun <ReqBody, ResBody> callWith(
        requestSerializationType: Type,
        responseDeSerializationType: Type,
        build: Request.Builder<ReqBody>.() -> Unit
    ): Call<ReqBody, ResBody> {

        return OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestSerializationType)
            .also(build)
            .build().run {
                // Calls are created through OkHttp3Instrumentation so the New Relic agent can
                // track them.
                val call = okHttpClient?.let {
                    OkHttp3Instrumentation.newCall(it, internalRequest)
                } ?: okHttpClient.newCall(internalRequest)
                OkHttpCallAdapter<ReqBody, ResBody>(call, this, responseDeSerializationType)
            }
    }
    override fun <ReqBody, ResBody> callWith(
        requestSerializationClass: KClass<ReqBody & Any>,
        responseDeSerializationClass: KClass<ResBody & Any>,
        request: Request<ReqBody>
    ): Call<ReqBody, ResBody> {
        return OkHttpRequestAdapter.RequestBuilder<ReqBody>(requestSerializationClass.java).apply {
            buildWith(request)
        }.build().run {
            val call = okHttpClient?.let {
                OkHttp3Instrumentation.newCall(it, internalRequest)
            } ?: okHttpClient.newCall(internalRequest)
            OkHttpCallAdapter<ReqBody, ResBody>(call, this, responseDeSerializationClass)
        }
    }

    @Deprecated(message = "Not for external Use. Please use http.callWith extension function", level = DeprecationLevel.WARNING, replaceWith = ReplaceWith("this.callWith<ReqBody,ResBody>(build)", "com.ixletor.vstb7.http.callWith"))
    override fun <ReqBody, ResBody> callWith(requestSerializationClass: KClass<ReqBody & Any>, responseDeSerializationClass: KClass<ResBody & Any>,
                                                       build: Request.Builder<ReqBody>.() -> Unit ): Call<ReqBody, ResBody> = this.callWith(requestSerializationClass.java, responseDeSerializationClass.java, build)

    /**
     * An Adapter Layer to build OkHttp HttpClient
     * @param okHttpBuilder Provides OkHttp Builder object to modify its configuration
     */
    class OkHttpClientBuilder (private val okHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()): HttpClient.Builder {

        // Runs for every builder, including ones from newBuilder(). The BASIC logging interceptor
        // is added only when no logging interceptor was copied over.
        init {

            if (okHttpBuilder.interceptors().none { it is HttpLoggingInterceptor }) {
                setLogLevel(HttpLogLevel.BASIC)
            }

            // The disk cache needs applicationContext, so it is configured only outside HTTP
            // client unit tests.
            if (isRunningHTTPClientUnitTests.not()) {
                computeHttpGetResponseCache()
            }
        }

        /**
         * Creates a new client.
         */
        override fun build(): HttpClient {
            val okHttpClient = okHttpBuilder.build()
            return OkHttpClientAdapter(okHttpClient)
        }

        /**
         * Sets logging interceptor to OkHttp Client.
         * @param level The desired HttpLogLevel
         */
        override fun setLogLevel(level: HttpLogLevel): HttpClient.Builder {
            val httpLoggingInterceptor = HttpLoggingInterceptor()
                    .also { it.level = level.toLoggingInterceptorLogLevel() }

            // Appends and never replaces, so an interceptor added earlier keeps logging. Call
            // clearInterceptors() first to end up with a single level.
            okHttpBuilder.addInterceptor(httpLoggingInterceptor)

            return this
        }


        /**
         * Sets the caching options for the client
         *
         */
        private fun computeHttpGetResponseCache(): OkHttpClientBuilder {
            val internalFileDir: File = computeDiskCacheDir(applicationContext, DISK_CACHE_RESPONSE_SUBDIR)
            val maxAvailableCacheQuota: Long? = getCacheQuota(applicationContext, internalFileDir)
            // A quota that is null or not positive passes null. That disables caching and drops
            // any cache copied from an existing client.
            val cache = if( maxAvailableCacheQuota != null && maxAvailableCacheQuota > 0 ) {
                synchronized(Companion) {
                    sharedCache ?: Cache(internalFileDir, maxAvailableCacheQuota).also { sharedCache = it }
                }
            } else {
                null
            }
            okHttpBuilder.cache(cache)
            return this
        }

        /**
         * Configures the call timeout
         */
        override fun callTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.callTimeout(timeout,unit)
            return this
        }

        /**
         * Removes all application interceptors
         */
        override fun clearInterceptors(): OkHttpClientBuilder {
            // Clears application interceptors only, including the logging one added in init.
            // Network interceptors such as User-Agent stay.
            okHttpBuilder.interceptors().clear()
            return this
        }

        /**
         * Add OkHttpInterceptor to Http Client
         * @param interceptor OkHttpInterceptor
         */
        override fun addInterceptor(interceptor: Interceptor): OkHttpClientBuilder {
            okHttpBuilder.addInterceptor(interceptor)
            return this
        }

        /**
         * Configures Http connect time out time period
         */
        override fun connectTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.connectTimeout(timeout,unit)
            return this
        }

        /**
         * For Http client set whether to follow redirect requests or not
         * @param followRedirects Sets follow redirect request or not
         */
        override fun followRedirects(followRedirects: Boolean): OkHttpClientBuilder {
            okHttpBuilder.followRedirects(followRedirects)
            return this
        }

        /**
         * set the User-Agent header property
         */

        override fun userAgent(userAgent : String?): OkHttpClientBuilder {

            // A null userAgent leaves requests unchanged and adds nothing.
            userAgent?.let {

                // As a network interceptor this runs for each request sent on the wire, including
                // redirects, but not for cache hits. header() replaces any existing User-Agent. If
                // called twice, the later interceptor runs last, so its value wins.
                @Instrumented object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        return chain.request().newBuilder()
                            .header("User-Agent", userAgent)
                            .run { OkHttp3Instrumentation.build(this) }
                            .let { chain.proceed(it) }
                    }
                }
                    .also { okHttpBuilder.addNetworkInterceptor(it) }
            }
            return this
        }

        /**
         * Configures Http read time out time period
         */
        override fun readTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.readTimeout(timeout,unit)
            return this
        }

        /**
         * Configured Http connection write time out time period
         */
        override fun writeTimeout(timeout: Long, unit: TimeUnit): OkHttpClientBuilder {
            okHttpBuilder.writeTimeout(timeout,unit)
            return this
        }

        companion object {
            /**
             * Subdirectory of the disk cache dir. Renaming it abandons responses cached under the
             * old name.
             */
            const val DISK_CACHE_RESPONSE_SUBDIR = "http_get_response"

            /**
             * One Cache instance per directory, shared by every client built here.
             */
            private var sharedCache: Cache? = null
        }
    }

}
