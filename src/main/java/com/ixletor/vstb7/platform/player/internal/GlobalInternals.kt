/*
 * Holds shared internals for the platform player: one HTTP client and one tagged logger.
 */
package com.ixletor.vstb7.platform.player.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

private const val PLATFORM_PLAYER_TAG = "PLATFORM_PLAYER"

internal val httpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()

/**
 * With the default lazy mode, the factory lookup waits until first access and builds the logger
 * only once, even with concurrent callers.
 */
internal val defaultPlatformPlayerLogger: Logger by lazy {
    val factory = FoundationFactory.defaultPlatformFactory()
    factory.loggerWith {
        tag(PLATFORM_PLAYER_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
