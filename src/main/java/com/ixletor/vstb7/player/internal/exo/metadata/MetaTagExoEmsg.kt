/*
 * Wraps an event message as an emsg-type MetaTag. Its numeric id becomes the string tag id, its
 * message data becomes the extended attributes and its scheme URI becomes the base schemeIdUri,
 * while value and duration are read from the frame on each access.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.emsg.EventMessage

import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoEmsg(
    private val frame: EventMessage
) : MetaTagExoBase(frame.id.toString(), FrameType.META_TAG_EMSG_TYPE, frame.messageData, frame.schemeIdUri) {

    val value: String
        get() {
            return frame.value
        }

    val durationMs: Long
        get() {
            return frame.durationMs
        }

    override fun toString(): String {
        return MetaTagExoEmsg::class.java.simpleName.toString() + "{" +
                "schemeIdUri=" + schemeIdUri + "," +
                "value=" + value + "," +
                "duration=" + durationMs +
                "}" + " super " + super.toString()
    }
}
