/*
 * Holds shared package-level singletons for content-auth code: one Moshi instance, a logger tagged
 * content-auth with call-site prefixes, and the default platform HTTP client.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger
import com.squareup.moshi.Moshi

internal val moshi: Moshi = Moshi.Builder().build()

internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    tag("content-auth")
}

internal val platformHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
