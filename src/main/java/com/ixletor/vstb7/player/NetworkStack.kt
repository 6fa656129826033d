package com.ixletor.vstb7.player

/**
 * Chosen through the builder's networkStack(); BUILT_IN applies when it is not set.
 */
enum class NetworkStack {
    /**
     * Built-in network stack.
     */
    BUILT_IN,

    /**
     * Google Play Services Cronet network stack.
     */
    CRONET_GPS,

    /**
     * OkHttp network stack.
     */
    OK_HTTP
}
