package com.ixletor.vstb7.analytics.model

/**
 * The event string is the reported value; renaming a constant leaves it unchanged.
 */
enum class MiscellaneousEvent(val event: String) {
    /**
     * Event that is fired when user marks an asset as favorite.
     */
    FAVORITE_CONTENT("favorite_content"),

    /**
     * Event that is fired when user shares an asset.
     */
    SHARE_CONTENT("share_content")
}
