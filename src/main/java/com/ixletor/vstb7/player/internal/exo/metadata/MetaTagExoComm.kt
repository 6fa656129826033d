/*
 * Represents an ID3 comment frame as a comments-type text MetaTag: the comment text goes to
 * MetaTagExoText, while language and description are read from the wrapped frame on each access.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.CommentFrame

import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoComm(private val frame: CommentFrame) :
    MetaTagExoText(frame.id, FrameType.META_TAG_COMMENTS_TYPE, frame.text) {

    val language: String
        get() {
            return frame.language
        }

    val description: String
        get() {
            return frame.description
        }

    override fun toString(): String {
        return MetaTagExoComm::class.java.simpleName.toString() + "{" +
                "language=" + language + "," +
                "description=" + description +
                "}" + " super " + super.toString()
    }
}
