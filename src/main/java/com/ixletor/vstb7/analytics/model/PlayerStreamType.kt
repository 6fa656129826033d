package com.ixletor.vstb7.analytics.model

/**
 * Kind of stream being played; unlike sibling enums, it carries no string value.
 */
enum class PlayerStreamType {
    /**
     * Live Playlist/Stream.
     */
    LIVE,

    /**
     * Video-On-Demand Stream.
     */
    VOD
}
