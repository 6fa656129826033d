/*
 * Lists kinds of sports content, each carrying its lowercase snake_case label in the type string.
 */
package com.ixletor.vstb7.analytics.model

/**
 * Type of sports content.
 */
enum class SportContentType(val type: String) {
    SPORT_SHOW("sport_show"),
    SPORT_HIGHLIGHT("sport_highlight"),
    SPORT_CLIP("sport_clip"),
    SPORT_EVENT("sport_event"),
    SPORT_LIVE_EVENT("sport_live_event")
}
