package com.ixletor.vstb7.analytics.provider.npaw.model

/**
 * Log levels for communicating with NPAW Services.
 */
enum class NPAWLogLevel {
    /**
     * Declaration order sets each ordinal, so reordering changes any comparison between levels.
     */
    SILENT,

    ERROR,

    WARNING,

    INFO,

    DEBUG,

    VERBOSE,
}
