package com.ixletor.vstb7

import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.internal.RetryInterceptor
import com.ixletor.vstb7.internal.AndroidFoundationFactory
import com.ixletor.vstb7.internal.GenericFoundationFactory
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.store.KeyValueStore
import okhttp3.Interceptor
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

/**
 * Abstraction for initializing platform-specific framework components.
 */
abstract class FoundationFactory {

    companion object {
        /**
         * Starts with the same defaults as HttpClientConfiguration.Builder. A null user agent
         * means the http.agent system property is used.
         */
        private var httpClientConfig: HttpClientConfiguration = HttpClientConfiguration(
            DEFAULT_TIMEOUT_SECONDS,
            DEFAULT_TIMEOUT_SECONDS,
            null,
            TURN_ON_RETRY_ON_FAILURE,
            MAX_NETWORK_FAILURE_RETRY_COUNT,
            BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS,
            emptyList()
        )

        /**
         * Created once, on first access. Any RuntimeException from AndroidFoundationFactory.get()
         * selects GenericFoundationFactory instead, so the startup log line appears only on the
         * Android path.
         */
        private val defaultPlatformFactory : AndroidFoundationFactory by lazy {
            try {
                AndroidFoundationFactory.get().apply {
                    loggerWith { tag("FL") }
                            .info { "FOUNDATION-INIT" }
                }
            } catch (e: RuntimeException) {
                GenericFoundationFactory()
            }
        }

        /**
         * Built once from whatever httpClientConfig holds at first access. Calls to
         * configureHttpClient made afterwards do not change this client.
         */
        private val defaultPlatformHttpClient : HttpClient by lazy {
            // Read once here. It may be null when neither the configuration nor the http.agent
            // property supplies one.
            val userAgent = userAgent
            defaultPlatformFactory()
                    .httpClientBuilder()
                    .connectTimeout(httpClientConfig.connectionTimeout ?: DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(httpClientConfig.readTimeout ?: DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .userAgent(userAgent)
                    .apply {
                        // Application interceptors are added before RetryInterceptor and keep
                        // their supplied order. A null list adds none.
                        httpClientConfig.applicationInterceptors?.forEach { interceptor ->
                            addInterceptor(interceptor)
                        }
                    }.apply {
                        // Compared with true because the field is nullable, so null disables
                        // retries. A null count or delay falls back to 2 and 2000 ms.
                        if (httpClientConfig.retryOnNetworkFailure == true) {
                            this.addInterceptor(
                                    RetryInterceptor(
                                            httpClientConfig.maxNetworkFailureRetryCount
                                                    ?: MAX_NETWORK_FAILURE_RETRY_COUNT,
                                            httpClientConfig.baseNetworkFailureRetryDelayMs
                                                    ?: BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS,
                                    )
                            )
                        }
                    }
                    .build()
        }

        private val userAgent : String?
            get() = httpClientConfig.userAgent ?: defaultUserAgent()

        private fun defaultUserAgent() : String? {
            return System.getProperty(HTTP_AGENT)
        }

        @JvmStatic
        fun configureHttpClient(httpClientConfig: HttpClientConfiguration) {
            // Must run before the first defaultPlatformHttpClient() call to take effect on that
            // client.
            this.httpClientConfig = httpClientConfig
        }

        @JvmStatic
        fun defaultPlatformFactory() : FoundationFactory {
            return defaultPlatformFactory
        }

        @JvmStatic
        fun defaultPlatformHttpClient() : HttpClient {
            return defaultPlatformHttpClient
        }
    }

    /**
     * Returns a [KeyValueStore] for the provided [storeName].
     * @param storeName The name of the store.
     * @param platformContext An optional [Object], usually provided by the platform,
     * that provides the context for the [KeyValueStore] that is returned. (For example,
     * a `Context` on Android).
     * @return [KeyValueStore] The key-value store instance.
     */
    abstract fun keyValueStoreFor(storeName : String, platformContext: Any? = null): KeyValueStore

    /**
     * A [Logger.Builder] extension that provides a configured [Logger.Builder]
     * with platform-specific information, if available.
     * @param logBuilderBlock The lambda to obtain the configured [Logger.Builder].
     * @return The [Logger] instance specific to the platform.
     */
    abstract fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger

    /**
     * Returns a [HttpClient.Builder] specific to the platform.
     * @return [HttpClient.Builder].
     */
    abstract fun httpClientBuilder() : HttpClient.Builder
}
