package com.ixletor.vstb7.analytics.model

/**
 * Possible platform types.
 * [PlatformName]
 */
enum class PlatformType(val type: String) {
    /**
     * Lowercase type strings are the reported values, not the constant names.
     */
    WEB("web"),
    APP("app")
}
