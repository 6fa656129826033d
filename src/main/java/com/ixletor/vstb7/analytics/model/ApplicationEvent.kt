package com.ixletor.vstb7.analytics.model

/**
 * Application lifecycle event types
 * These events represent major application lifecycle moments
 */
enum class ApplicationEvent(val event: String) {
    /**
     * The "app_" prefix means AdPlaybackEvent.isAdPlaybackEvent returns false for these.
     */
    APP_START("app_start"),
    APP_END("app_end"),
    APP_ERROR("app_error"),
    APP_FOREGROUND("app_foreground"),
    APP_BACKGROUND("app_background"),
}
