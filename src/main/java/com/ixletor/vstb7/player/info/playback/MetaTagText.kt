package com.ixletor.vstb7.player.info.playback

/**
 * Id3 frame for plain text/user defined text information.
 * Can also use for title/album/artist/date/track number/year.
 *
 */
interface MetaTagText : MetaTag {
    /**
     * String format text.
     */
    val text: String?

    /**
     *Byte Array format text.
     */
    val textData: ByteArray?

    /**
     * Encoding format.
     */
    val encoding: Encoding

    /**
     * Encoding enum type.
     *
     */
    enum class Encoding {
        /**
         * Unknown encoding.
         */
        UNKNOWN,

        /**
         * ISO8859_1 encoding.
         */
        ISO8859_1,

        /**
         * UTF16 encoding.
         */
        UTF16,

        /**
         * UTF16_BE encoding.
         */
        UTF16_BE,

        /**
         * UTF8 encoding.
         */
        UTF8,

        /**
         * ASCII encoding.
         */
        ASCII,

        /**
         * UNICODE encoding.
         */
        UNICODE
    }
}
