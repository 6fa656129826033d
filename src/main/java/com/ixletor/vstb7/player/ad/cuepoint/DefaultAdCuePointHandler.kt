package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Shared logger, tagged and prefixed with call-site info.
 */
val defaultLogger = FoundationFactory.defaultPlatformFactory().loggerWith(logBuilderBlock = {
    tag("QP_AD_CUE_POINT_HANDLER")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
})
