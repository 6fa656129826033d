/*
 * Creates the logger shared by the analytics config code, tagged QP-ANALYTICS, with call-site
 * prefixes and the default level.
 */
@file:JvmName("CustomEventHandlerKt")

package com.ixletor.vstb7.analytics.config

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

internal val analyticsLogger = FoundationFactory.defaultPlatformFactory().loggerWith {
    tag("QP-ANALYTICS")
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
}
