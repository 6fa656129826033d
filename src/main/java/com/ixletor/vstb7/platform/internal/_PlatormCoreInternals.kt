/*
 * Defines package-wide -1 sentinels for unset counters and indexes, a platform-core logger and
 * HTTP client grouped in one object, and a percentage helper on Float.
 */
package com.ixletor.vstb7.platform.internal

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.http.HttpClient
import com.ixletor.vstb7.logging.Logger

internal const val COUNTER_UNSET = -1L
internal const val INDEX_UNSET = -1L

internal object _PlatormCoreInternals {
internal val logger: Logger = FoundationFactory.defaultPlatformFactory().loggerWith {
    prefixCallSiteInfo(true)
    maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    tag("platform-core")
}

internal val platformHttpClient: HttpClient = FoundationFactory.defaultPlatformHttpClient()
}

//region POJO extensions
private const val PERCENTAGE_FACTOR = 100f
/**
 * Treats the receiver as a percentage of the argument, so 25f percentOf 200 gives 25 / 100 * 200 =
 * 50.0f.
 */
infix fun Float.percentOf(number: Number) = this / PERCENTAGE_FACTOR * number.toFloat()
//endregion
