package com.ixletor.vstb7.player.info.playback

/**
 * Base interface for all ID3 frame implementations.
 */
interface MetaTag {
    /**
     * Frame ID.
     */
    val id: String?

    /**
     * Frame type.
     */
    val type: FrameType

    /**
     * A 24-byte field of free space to facilitate future additions.
     * <li>80-bit header
     * <li>The frame_id must begin with an uppercase letter or a digit.
     * It can only contain A-Z and digits 0-9. Identifiers begining with "X", "Y" and "Z" shall be reserved for experimental use.
     * To save space, the frame_id size is only 4 bytes.
     */
    val extendedAttributes: ByteArray?

    /**
     * Only applicable for for [META_TAG_EMSG_TYPE] of type MetaTagEMSG.
     * This string is in UTF-8. The EMSG frame indicates the type of message within the scheme that the application must know to use appropriately
     */
    val schemeIdUri: String?
}
