package com.ixletor.vstb7

import okhttp3.Interceptor

/**
 * This class stores configuration for the [HttpClient]. This should be configured as early as possible in runtime before
 * any other code reads the configuration to avoid unexpected results.
 */
class HttpClientConfiguration(
    val connectionTimeout: Long?,
    val readTimeout: Long?,
    val userAgent: String?,
    val retryOnNetworkFailure : Boolean?,
    val maxNetworkFailureRetryCount : Int?,
    val baseNetworkFailureRetryDelayMs : Long?,
    val applicationInterceptors : List<Interceptor>?
) {
    /**
     * Builder for HttpClientConfiguration.
     * To build the default config, all parameters can remain unset
     *      (e.g. .build() reverts to the defaults across the board).
     */
    class Builder () {

        /**
         * These defaults match the companion's initial configuration, so build() with nothing set
         * yields the same client setup. Only userAgent can be null after build().
         */
        private var connectionTimeout: Long = DEFAULT_TIMEOUT_SECONDS
        private var readTimeout: Long = DEFAULT_TIMEOUT_SECONDS
        /**
         * If left null, the http.agent system property is read when the client is first built.
         */
        private var userAgent: String? = null
        private var retryOnNetworkFailure : Boolean = TURN_ON_RETRY_ON_FAILURE
        private var maxNetworkFailureRetryCount : Int = MAX_NETWORK_FAILURE_RETRY_COUNT
        private var baseNetworkFailureRetryDelayMs : Long = BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS

        private var applicationInterceptors : List<Interceptor> = emptyList()

        /**
         * Sets a [List] of [Interceptor]s to be added to the HttpClient. This list is a shallow copy.
         * **Note**: This will add an empty list if not used.
         * @return [Builder]
         */
        fun applicationInterceptors(applicationInterceptorList : List<Interceptor>) = apply {
            // toList() copies, so later edits to the caller's list do not reach this
            // configuration. The interceptors themselves are shared.
            this.applicationInterceptors = applicationInterceptorList.toList()
        }

        /**
         * Sets the initial delay for retrying a failed connection.
         * **Note** Defaults to 2s.
         * @return [Builder]
         */
        fun baseNetworkFailureRetryDelayMs(baseNetworkFailureRetryDelayMs : Long) = apply {
            // Not checked. Zero or negative values are passed to RetryInterceptor unchanged, and
            // only when retries are on.
            this.baseNetworkFailureRetryDelayMs = baseNetworkFailureRetryDelayMs
        }

        /**
         * Builds the configuration.
         * @return [HttpClientConfiguration]
         */
        fun build() = HttpClientConfiguration(
            connectionTimeout,
            readTimeout,
            userAgent,
            retryOnNetworkFailure,
            maxNetworkFailureRetryCount,
            baseNetworkFailureRetryDelayMs,
            applicationInterceptors
        )

        /**
         * Sets the connection timeout value in seconds. Defaults to 30 seconds.
         * @return [Builder]
         */
        fun connectionTimeout(connectionTimeout: Long) = apply {
            // Seconds, not checked. The client applies it with TimeUnit.SECONDS.
            this.connectionTimeout = connectionTimeout
        }

        /**
         * Sets the maximum number of retries for a request that fails on the network. **Note** Defaults to 2.
         * @return [Builder]
         */
        fun maxNetworkConnectionFailureRetryCount(maxNetworkFailureRetryCount: Int) = apply {
            this.maxNetworkFailureRetryCount = maxNetworkFailureRetryCount
        }

        /**
         * Sets the read timeout value in seconds. Defaults to 30 seconds.
         * @return [Builder]
         */
        fun readTimeout(readTimeout: Long) = apply {
            this.readTimeout = readTimeout
        }

        /**
         * Enable automatic retries for failed requests.
         */
        fun retryOnNetworkFailure(retryOnNetworkFailure: Boolean) = apply {
            // With false, RetryInterceptor is not added, so the retry count and delay are ignored.
            this.retryOnNetworkFailure = retryOnNetworkFailure
        }

        /**
         * Sets the user agent of the HttpClient. If not added, will set to the "http.agent" system property.
         * @return [Builder]
         */
        fun userAgent(userAgent: String) = apply {
            this.userAgent = userAgent
        }
    }
}
