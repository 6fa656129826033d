package com.ixletor.vstb7.analytics.model

/**
 * Ad playback event types for ad-specific tracking
 */
enum class AdPlaybackEvent(val event: String) {
    AD_BREAK_START("ad_break_start"),
    AD_BREAK_END("ad_break_complete"),
    AD_START("ad_start"),
    AD_END("ad_end"),
    AD_SKIP("ad_skip"),
    AD_VIEW("ad_view"),
    AD_ERROR("ad_error");

    /**
     * The check is by "ad_" prefix only, so it also accepts names not listed in this enum.
     */
    companion object {
        /**
         * Check if an event string is an ad playback event
         */
        fun isAdPlaybackEvent(eventName: String) = eventName.startsWith("ad_")
    }
}
