package com.ixletor.vstb7.player.model

/**
 *
 * Supported content type
 *
 */
enum class MediaType {

    /**
     *
     * MPEG-DASH
     *
     */
    DASH,

    /**
     *
     * SmoothStreaming
     *
     */
    SMOOTH_STREAMING,


    /**
     *
     * HTTP Live Streaming
     *
     */
    HLS,

    /**
     *
     * Other, like Progressive
     *
     */
    OTHER
}
