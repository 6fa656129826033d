/*
 * Adapts an ID3 URL link frame to a base meta tag of the URL-link type with no extended
 * attributes. Description and URL are read from the wrapped frame on each access rather than
 * copied.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.UrlLinkFrame
import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoUrlLink(private val frame: UrlLinkFrame) :
    MetaTagExoBase(frame.id, type = FrameType.META_TAG_URL_LINK_TYPE, extendedAttributes = null) {

    /** The user description of this URL link frame. */
    val description: String?
        get() = frame.description

    /** The matching URL of this frame. */
    val url: String
        get() = frame.url

    /**
     * Prints description and URL, followed by the base's text.
     */
    override fun toString(): String {
        return StringBuilder(MetaTagExoUrlLink::class.java.simpleName)
            .append("{")
            .append("description=${description},")
            .append("url=${url}")
            .append("}")
            .append(" super ${super.toString()}")
            .toString()
    }
}
