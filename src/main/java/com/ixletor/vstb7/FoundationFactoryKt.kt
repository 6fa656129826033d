/*
 * Default timeouts, retry count and retry delay used by FoundationFactory and
 * HttpClientConfiguration.Builder, plus the user-agent system property key.
 */
@file:JvmName("FoundationFactoryKt")

package com.ixletor.vstb7

internal const val DEFAULT_TIMEOUT_SECONDS = 30L

internal const val TURN_ON_RETRY_ON_FAILURE = true
internal const val MAX_NETWORK_FAILURE_RETRY_COUNT = 2
internal const val BASE_NETWORK_FAILURE_RETRY_DELAY_MILLISECONDS = 2000L

const val HTTP_AGENT = "http.agent"
