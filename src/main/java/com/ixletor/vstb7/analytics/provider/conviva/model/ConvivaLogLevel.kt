package com.ixletor.vstb7.analytics.provider.conviva.model

/**
 *
 * Log level used for Conviva
 */
enum class ConvivaLogLevel {
    /**
     * Declared from most to least verbose, with NONE placed last.
     */
    DEBUG,
    INFO,
    WARNING,
    ERROR,
    NONE
}
