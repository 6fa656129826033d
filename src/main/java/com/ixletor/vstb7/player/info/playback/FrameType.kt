package com.ixletor.vstb7.player.info.playback

/**
 * Enum class with all defined frame type [value] String
 */
enum class FrameType(val value: String) {
    /**
     * Id3 frame for plain text, redefined from the TEXT frame in ID3v2.2
     */
    META_TAG_TEXT_TYPE("TEXT"),
    /**
     * Id3 frame for user defined text information.
     * This frame can be repeated as long as the inner content_description are different.
     */
    META_TAG_USER_DEFINED_TEXT_TYPE("TXXX"),
    /**
     * Id3 frame for title/Songname/Content description.
     */
    META_TAG_TITLE_TYPE("TIT2"),
    /**
     * Id3 frame for album/Movie/shot description.
     */
    META_TAG_ALBUM_TYPE("TALB"),
    /**
     * Id3 frame for original artist(s)/performer(s).
     * This frame can be repeated as long as the inner value field are different.
     */
    META_TAG_ARTIST_TYPE("TOPE"),
    /**
     * Date represented in DDMM format.
     * This frame can sometimes be followed by a TIME frame if the day and month is correct.
     */
    META_TAG_DATE_TYPE("TDAT"),
    /**
     * Frame for Session info as bytes and is simply passed to app when session key message received.
     * This frame does not have any explicit corresponding definition in the ID3v2 Specification.
     */
    META_TAG_SESSION_INFO_TYPE("SESSION_INFO"),
    /**
     * Id3 frame for Track number.
     * The numeric string can be followed by a '/' character and a numeric string
     * containing the total number of tracks/elements on the original recording.
     * This may be padded by leading zeros so that it consists of the same number of characters as the other part.
     */
    META_TAG_TRACK_NUM_TYPE("TRCK"),
    /**
     * Id3 frame for year with four numeric digits.
     */
    META_TAG_YEAR_TYPE("TYER"),
    /**
     * Id3 frame for a synchronized lyric.
     * This frame can be repeated with a different as long as of the inner text encoding, language and content descriptor are different.
     */
    META_TAG_LYRIC_TYPE("SYLT"),
    /**
     * Id3 frame for comments.
     * This frame can be repeated as long as the inner language and content_description are different.
     */
    META_TAG_COMMENTS_TYPE("COMM"),
    /**
     * Id3 frame for private data.
     */
    META_TAG_PRIVATE_FRAME_TYPE("PRIV"),
    /**
     * Id3 frame for an attached picture.
     * This frame can be repeated as long as the inner picture type are different. Only one picture with the same picture type is allowed.
     */
    META_TAG_PICTURE_TYPE("APIC"),
    /**
     * Id3 frame for General Encapsulated Object.
     * In this frame any type of file can be encapsulated.
     * As with type APIC, only one object with the same mime type and file name is permitted.
     */
    META_TAG_GEOB_TYPE("GEOB"),
    /**
     * Frame for binary which is simply passed to app.
     * This frame does not have any explicit corresponding definition in the ID3v2 Specification.
     */
    META_TAG_BINARY_TYPE("BINARY"),
    /**
     * Frame for EMSG Message type.
     * This frame does not have any explicit corresponding definition in the ID3v2 Specification
     */
    META_TAG_EMSG_TYPE("EMSG"),
    /**
     * Id3 frame for user defined URL link.
     * This frame can be repeated as long as the inner description are different,
     * but only one with the same description.
     */
    META_TAG_URL_LINK_TYPE("WXXX"),
    /**
     * Frame for Chapter type.
     * This frame can be repeated if end_time reached for chapter previous chapter and it has other sub-frames like chapter TOC.
     */
    META_TAG_CHAPTER_TYPE("CHAP"),
    /**
     * Frame for Chapter Table of Contents.
     * This frame can be repeated, It holds list of element_id and Ordered.
     */
    META_TAG_CHAPTER_TOC_TYPE("CTOC")
}
