/*
 * Content kinds, each with its lowercase report string; "shortvideo" has no underscore.
 */
package com.ixletor.vstb7.analytics.model

enum class ContentType(val type: String) {
    MOVIE("movie"),
    TRAILER("trailer"),
    SHORT_VIDEO("shortvideo"),
    PROMO("promo"),
    BUMPER("bumper"),
    TV_SERIES("tv_series"),
    TV_SEASON("tv_season"),
    TV_EPISODE("tv_episode"),
    SPORT("sport"),
    CHANNEL("channel")
}
