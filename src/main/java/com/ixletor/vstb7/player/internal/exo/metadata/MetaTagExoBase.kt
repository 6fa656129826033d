package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTag

import java.util.Arrays

import kotlin.text.Charsets

/**
 * <p>Exoplayer MetaTag base class to represent the metadata common extended attributes.</p>
 *
 * Note that by default all frames are derived from this class to represent the MetaTag information
 */
@UnstableApi
internal abstract class MetaTagExoBase(
    override val id: String,
    override val type: FrameType,
    override val extendedAttributes: ByteArray?,
    override val schemeIdUri: String? = null
) : MetaTag {

    /**
     * The reported length is that of the Arrays.toString text, not the byte count: bytes {1, 2}
     * give "[1, 2]", length 6, and null gives "null", length 4. The value decodes the bytes as
     * UTF-8 whatever they hold.
     */
    override fun toString(): String {
        return MetaTag::class.java.simpleName.toString() + "{" +
                "id=" + id + "," +
                "frameType=" + type + "," +
                "schemeIdUri=" + schemeIdUri + "," +
                "extendedAttributesLength=" + Arrays.toString(extendedAttributes).length + "," +
                "extendedAttributesValue=" + extendedAttributes?.let { String(it, Charsets.UTF_8) } + "," +
                "}"
    }
}
