/*
 * Represents a textual meta tag whose text is also handed to the base as its UTF-8 bytes (Kotlin's
 * default for toByteArray). A null text gives null bytes and the UNKNOWN encoding.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagText

/**
 * Open so frame-specific subclasses can pass their own id and text while keeping the text-type
 * default.
 */
@UnstableApi
internal open class MetaTagExoText(
    override val id: String, override val type: FrameType = FrameType.META_TAG_TEXT_TYPE, override val text: String?
) : MetaTagExoBase(id, type, text?.toByteArray()), MetaTagText {

    /** The encoding of the text data. */
    override val encoding: MetaTagText.Encoding
        get() = if (text != null) MetaTagText.Encoding.UTF8 else MetaTagText.Encoding.UNKNOWN

    /** Text as byte array. */
    override val textData: ByteArray?
        get() = text?.toByteArray()

    /**
     * The bytes are encoded again on each access of textData, so only their length is printed,
     * with 0 when the text is null.
     */
    override fun toString(): String {
        return StringBuilder(MetaTagExoText::class.java.simpleName)
            .append("{")
            .append("text=${text},")
            .append("encoding=${encoding},")
            .append("textDataLength=${textData?.size ?: "0"},")  // Print the size of byteArray instead of content.
            .append("}")
            .append(" super ${super.toString()}")
            .toString()
    }
}
