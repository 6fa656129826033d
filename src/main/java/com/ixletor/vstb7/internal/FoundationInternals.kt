/*
 * Holds library-wide values: a debug flag that is always false, and a shared logger. The logger
 * comes from the default platform factory and is tagged "FL-FOUNDATION".
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

object FoundationInternals {
    @JvmStatic
    val isDebugBuild: Boolean = false

    @JvmStatic
    val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
        tag("FL-FOUNDATION")
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}
