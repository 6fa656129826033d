/*
 * Reuses the Android HTTP client builder and key-value store, but builds loggers with
 * GenericLogger.Builder.
 */
package com.ixletor.vstb7.internal

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.logging.internal.GenericLogger

internal class GenericFoundationFactory: AndroidFoundationFactory() {

    override fun loggerWith(logBuilderBlock: Logger.Builder.() -> Logger.Builder): Logger {
        return GenericLogger.Builder().logBuilderBlock().build()
    }
}
