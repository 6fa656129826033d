package com.ixletor.vstb7.player.internal.promo

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

const val SEEK_ADJUST_VALUE = 1000

/**
 * A shared logger. Every line carries the FL_PROMO_PLAYER tag and call-site information.
 */
internal val defaultPlayerLogger: Logger =
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("FL_PROMO_PLAYER")
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
