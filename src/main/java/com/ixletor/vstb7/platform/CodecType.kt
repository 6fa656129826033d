package com.ixletor.vstb7.platform

/**
 *
 * A [CodecType] type representing the context for the supported codecs
 *
 */
enum class CodecType (val type: String){

    /**
     * Codec type `audio`.
     */
    AUDIO_CODEC("audio"),
    /**
     * Codec type `video`.
     */
    VIDEO_CODEC("video");
}
