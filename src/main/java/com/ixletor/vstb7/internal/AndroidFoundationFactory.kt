/*
 * Supplies the Android implementations of the foundation services: an OkHttp-backed HTTP client
 * builder, an Android key-value store and an Android logger. One lazily created instance is
 * exposed through get().
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.http.internal.OkHttpClientAdapter
import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.AndroidLogger
import com.ixletor.vstb7.store.KeyValueStore
import com.ixletor.vstb7.store.internal.AndroidKeyValueStore

open class AndroidFoundationFactory: FoundationFactory() {

    companion object {
        /**
         * Created on first access, then the same instance is returned on every later access.
         */
        private val androidFoundationFactory: AndroidFoundationFactory by lazy { AndroidFoundationFactory() }

        // This is purely here for Java compatibility
        @JvmStatic
        fun get() = androidFoundationFactory
    }

    /**
     * Built on first use, and the same builder is then shared by every caller of
     * httpClientBuilder().
     */
    private val httpClientBuilder: HttpClient.Builder by lazy { OkHttpClientAdapter.OkHttpClientBuilder() }

    override fun httpClientBuilder(): HttpClient.Builder {
        return httpClientBuilder
    }

    override fun keyValueStoreFor(storeName: String, platformContext: Any?) : KeyValueStore {
        return AndroidKeyValueStore.keyValueStoreFor(platformContext, storeName)
    }

    /**
     * Runs the caller's configuration block on a new AndroidBuilder, then builds the logger from
     * what the block returns.
     */
    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger {
        return AndroidLogger.AndroidBuilder().logBuilderBlock().build()
    }

}
