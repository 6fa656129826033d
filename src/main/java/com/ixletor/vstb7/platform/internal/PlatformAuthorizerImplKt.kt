/*
 * Holds shared settings for platform authorization: retry, backoff and token-expiry constants,
 * plus Moshi adapters for authorization data. The JvmName annotation fixes the JVM class name
 * under which these top-level members are exposed.
 */
@file:JvmName("PlatformAuthorizerImplKt")

package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.platform.UserAuthorizationData
import com.ixletor.vstb7.platform.oauth2.model.AuthorizationData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi

/**
 * Declared internal rather than private, so other files in the module can read the retry limit.
 */
internal const val MAX_RETRY_ATTEMPTS = 3
private const val BACKOFF_MULTIPLIER = 2L
private const val ACCESS_TOKEN_EXPIRY_GUARD = 5f
private const val AUTH_REFRESH_WAIT_ON_FAILURE_MS = 100L


internal val authDataAdapter: JsonAdapter<AuthorizationData> = moshi.adapter(AuthorizationData::class.java)
internal val userAuthDataAdapter: JsonAdapter<UserAuthorizationData> = moshi.adapter(UserAuthorizationData::class.java)
