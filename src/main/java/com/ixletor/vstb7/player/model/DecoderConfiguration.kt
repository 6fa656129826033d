package com.ixletor.vstb7.player.model

/**
 * Defaults are fallback on and background release off; both immutable, so use copy().
 */
data class DecoderConfiguration(
    /**
     * Should fallback to a decoder that has lower priority if first decoder initialization fails?
     */
    val enableDecoderFallback: Boolean = true,

    /**
     * Should release decoders upon backgrounding (on entering background or during screen off)?
     */
    val releaseDecoderOnBackground: Boolean = false
)
