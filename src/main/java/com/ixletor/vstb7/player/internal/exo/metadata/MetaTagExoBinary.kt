/*
 * Wraps an ID3 binary frame as a binary-type MetaTag whose extended attributes are the frame's raw
 * data, and adds only a class-prefixed toString.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.BinaryFrame

import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoBinary(
    frame: BinaryFrame
) : MetaTagExoBase(frame.id, FrameType.META_TAG_BINARY_TYPE, frame.data, null) {

    override fun toString(): String {
        return MetaTagExoBinary::class.java.simpleName.toString() +
                " super " + super.toString()
    }
}
