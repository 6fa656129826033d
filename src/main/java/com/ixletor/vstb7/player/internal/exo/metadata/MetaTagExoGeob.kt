/*
 * Wraps an ID3 general encapsulated object frame as a GEOB-type MetaTag whose extended attributes
 * are the embedded object bytes, exposing the file name, MIME type and description straight from
 * the frame.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.GeobFrame

import com.ixletor.vstb7.player.info.playback.FrameType

@UnstableApi
internal class MetaTagExoGeob(private val frame: GeobFrame) :
    MetaTagExoBase(frame.id, FrameType.META_TAG_GEOB_TYPE, frame.data, null) {

    val fileName: String
        get() {
            return frame.filename
        }

    /**
     * A plain String, unlike MetaTagExoApic, which wraps its MIME type in a MetaTagText.
     */
    val mimeType: String
        get() {
            return frame.mimeType
        }

    val description: String
        get() {
            return frame.description
        }

    override fun toString(): String {
        return MetaTagExoGeob::class.java.simpleName.toString() + "{" +
                "description=" + description + "," +
                "fileName=" + fileName + "," +
                "mimeType=" + mimeType +
                "}" + " super " + super.toString()
    }
}
