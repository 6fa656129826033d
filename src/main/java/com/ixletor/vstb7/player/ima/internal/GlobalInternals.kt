/*
 * Builds the package-wide logger with call-site prefixes, the default verbosity cap and the
 * IMA_PLAYER tag.
 */
package com.ixletor.vstb7.player.ima.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal val logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    tag(IMA_PLAYER_TAG)
}

internal const val IMA_PLAYER_TAG = "IMA_PLAYER"
