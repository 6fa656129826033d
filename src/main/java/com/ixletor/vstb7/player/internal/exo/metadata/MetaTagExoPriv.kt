/*
 * Wraps an ID3 PRIV frame as a base meta tag of the private-frame type. The frame's private data
 * goes to the base as its extended attributes, and the owner is read from the frame on each
 * access.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.PrivFrame
import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoPriv(private val frame: PrivFrame) :
    MetaTagExoBase(frame.id, type = FrameType.META_TAG_PRIVATE_FRAME_TYPE, extendedAttributes = frame.privateData) {

    /** The owner of the PRIV frame. */
    val owner: String
        get() = frame.owner

    /**
     * Puts the owner first and appends the base class's own text after it.
     */
    override fun toString(): String {
        return StringBuilder(MetaTagExoPriv::class.java.simpleName)
            .append("{")
            .append("owner=${owner}")
            .append("}")
            .append(" super ${super.toString()}")
            .toString()
    }
}
