/*
 * Describes one media track variant as an immutable value with identity, language, format, bitrate
 * and audio or video dimensions. Callers use the constructor, or start from one of the typed
 * builder factories, chain setters and finish with build. Fields left unset keep sentinels: blank
 * text, -1 numbers and no roles.
 */
package com.ixletor.vstb7.player.model

import com.ixletor.vstb7.player.AudioTrackRole

/**
 * As a data class, equality compares all twelve properties, roles included, so == against a
 * sentinel works by value.
 */
data class TrackVariantInfo(
    val id : String,
    val type : Type,
    val languageCode : String,
    val mimeType : String,
    val bitRate : Int,
    val channelCount : Int,
    val codecs : String,
    val sampleRate : Int,
    val width : Int,
    val height : Int,
    val iso3LanguageCode: String,
    val roles: List<AudioTrackRole> = emptyList()
) {
    enum class Type {
        VIDEO,
        AUDIO,
        TEXT,
        UNKNOWN
    }

    companion object {
        /**
         * Each factory returns a new Builder with only the type preset, and a later type call can
         * still overwrite it.
         */
        fun videoBuilder() = Builder().type(Type.VIDEO)
        fun audioBuilder() = Builder().type(Type.AUDIO)
        fun textBuilder() = Builder().type(Type.TEXT)
        /**
         * NONE and UNKNOWN differ only in their text fields. NONE leaves them blank and UNKNOWN
         * fills them with the word UNKNOWN, while both use -1 for every number.
         */
        @JvmStatic
        val NONE  = TrackVariantInfo("", Type.UNKNOWN, "", "", -1, -1, "", -1, -1, -1, "", emptyList())
        @JvmStatic
        val UNKNOWN = TrackVariantInfo("UNKNOWN", Type.UNKNOWN, "UNKNOWN", "UNKNOWN", -1, -1, "UNKNOWN", -1, -1, -1, "UNKNOWN", emptyList())
    }

    /**
     * Replaces the generated toString so that string fields appear in single quotes, keeping
     * constructor order.
     */
    override fun toString(): String {
        return "TrackVariantInfo(id='$id', type=$type, languageCode='$languageCode', mimeType='$mimeType', " +
            "bitRate=$bitRate, channelCount=$channelCount, codecs='$codecs', sampleRate=$sampleRate, " +
            "width=$width, height=$height, iso3LanguageCode='$iso3LanguageCode', roles=$roles)"
    }

    class Builder {
        /**
         * These defaults match NONE, so calling build() with no setters yields a value equal to
         * NONE.
         */
        private var type : Type = Type.UNKNOWN
        private var languageCode : String = ""
        private var mimeType : String = ""
        private var id : String = ""
        private var bitRate : Int = -1
        private var channelCount : Int = -1
        private var codecs : String = ""
        private var sampleRate : Int = -1
        private var width : Int = -1
        private var height : Int = -1
        private var iso3LanguageCode: String = ""
        private var roles: List<AudioTrackRole> = emptyList()

        /**
         * Setters return this Builder through apply, so calls chain, e.g.
         * audioBuilder().bitRate(128000).build().
         */
        fun type(type: Type) = apply { this.type = type }
        fun languageCode(languageCode : String) = apply { this.languageCode = languageCode }
        fun mimeType(mimeType : String) = apply { this.mimeType = mimeType }
        fun id(id : String) = apply { this.id = id }
        fun bitRate(bitRate : Int) = apply { this.bitRate = bitRate }
        fun channelCount(channelCount : Int) = apply { this.channelCount = channelCount}
        fun codecs(codecs : String) = apply { this.codecs = codecs }
        fun sampleRate(sampleRate : Int) = apply { this.sampleRate = sampleRate }
        fun width(width : Int) = apply { this.width = width}
        fun height(height: Int) = apply { this.height = height }
        fun iso3LanguageCode(iso3LanguageCode: String) = apply { this.iso3LanguageCode = iso3LanguageCode }
        fun roles(roles: List<AudioTrackRole>) = apply { this.roles = roles }

        /**
         * Each call creates a new instance from the current values without validating ranges or
         * required fields.
         */
        fun build() : TrackVariantInfo {
            return TrackVariantInfo(
                id,
                type,
                languageCode,
                mimeType,
                bitRate,
                channelCount,
                codecs,
                sampleRate,
                width,
                height,
                iso3LanguageCode,
                roles
            )
        }
    }
}
