package com.ixletor.vstb7.http

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor

/**
 * The abstraction for an HTTP client. Use [HttpClient.Builder] to construct a new instance.
 */
interface HttpClient
    : Call.Factory {
    /**
     * The builder for a specific [HttpClient].
     */
    interface Builder {
        companion object {
            /**
             * This is the name of the standard HTTP request header that carries the user agent
             * string.
             */
            const val USER_AGENT : String = "User-Agent"
        }

        /**
         * Configures the connect timeout of the client.
         */
        fun connectTimeout (timeout : Long, unit : TimeUnit) : Builder

        /**
         * Configures the client to follow redirects or not.
         */
        fun followRedirects (followRedirects : Boolean) : Builder

        /**
         * Configures the read timeout of the client.
         */
        fun readTimeout (timeout : Long, unit : TimeUnit) : Builder

        /**
         * Configures the write timeout of the client.
         */
        fun writeTimeout (timeout : Long, unit : TimeUnit) : Builder

        /**
         * Configures the overall call timeout of the client.
         */
        fun callTimeout (timeout : Long, unit : TimeUnit) : Builder

        /**
         * Configures the user agent of the client.
         */
        fun userAgent (userAgent : String?) : Builder

        /**
         * Configures the client to use the specified HTTP log level.
         */
        fun setLogLevel (level : HttpLogLevel) : Builder

        /**
         * Adds the specified [interceptor].
         */
        fun addInterceptor (interceptor : Interceptor) : Builder

        /**
         * Clears existing [Interceptor]s.
         */
        fun clearInterceptors () : Builder

        /**
         * Builds this [HttpClient].
         */
        fun build () : HttpClient
    }

    /**
     * The connection timeout in milliseconds.
     */
    val connectTimeoutMillis : Int

    /**
     * The read timeout in milliseconds.
     */
    val readTimeoutMillis : Int

    /**
     * The write timeout in milliseconds.
     */
    val writeTimeoutMillis : Int

    /**
     * The call timeout in milliseconds.
     */
    val callTimeoutMillis: Int

    /**
     * Instantiates a [Builder] for this type of [HttpClient].
     */
    fun newBuilder () : Builder
}

/**
 * Indicates whether HTTP client unit tests are running.
 */
@Suppress("ObjectPropertyName")
var isRunningHTTPClientUnitTests = false
