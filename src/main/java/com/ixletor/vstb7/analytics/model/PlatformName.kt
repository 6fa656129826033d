package com.ixletor.vstb7.analytics.model

/**
 * Platform name available for platform object.
 */
enum class PlatformName(val platformName: String) {
    /**
     * These display strings are the reported values; FIRE_TV has no space.
     */
    ANDROID_MOBILE("Android Mobile"),
    ANDROID_TV("Android TV"),
    FIRE_TV("FireTV"),
    ANDROID_AUTO("Android Auto"),
}
