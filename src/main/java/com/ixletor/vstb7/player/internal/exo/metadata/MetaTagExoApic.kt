/*
 * Wraps an ID3 attached-picture frame as a MetaTagPicture, handing the frame id, the picture tag
 * type and the raw picture bytes to MetaTagExoBase as extended attributes. Each getter reads
 * straight from the wrapped frame, so nothing is cached.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import android.graphics.Bitmap

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.ApicFrame

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import com.newrelic.agent.android.instrumentation.Instrumented
import com.ixletor.vstb7.player.info.playback.FrameType
import com.ixletor.vstb7.player.info.playback.MetaTagPicture
import com.ixletor.vstb7.player.info.playback.MetaTagText

import java.util.Arrays

@UnstableApi
@Instrumented
internal class MetaTagExoApic(
    private val frame: ApicFrame
) : MetaTagExoBase(frame.id, FrameType.META_TAG_PICTURE_TYPE, frame.pictureData, null), MetaTagPicture {

    override val pictureData: ByteArray
        get() {
            return frame.pictureData
        }

    override val picture: Bitmap?
        get() {
            // Empty picture data cannot be decoded.
            val pictureData = frame.pictureData
            if (pictureData.isEmpty()) {
                return null
            } else {
                // Decodes the whole array from offset 0 on every access, and the bitmap is not
                // stored between reads.
                return BitmapFactoryInstrumentation.decodeByteArray(pictureData, 0, pictureData.size)
            }
        }

    override val mimeType: MetaTagText
        get() {
            // Builds a new MetaTagExoText around the MIME type string that reuses this tag's id
            // and picture type rather than a text type.
            return MetaTagExoText(id, type, frame.mimeType)
        }

    val description: String?
        get() {
            return frame.description
        }

    val pictureType: Int
        get() {
            return frame.pictureType
        }


    override fun toString(): String {
        // Arrays.toString lists every picture byte, so this string grows with the image size.
        return MetaTagExoApic::class.java.simpleName.toString() + "{" +
                "picData=" + Arrays.toString(pictureData) + "," +
                "picType=" + pictureType + "," +
                "description=" + description + "," +
                "mimeType=" + frame.mimeType +
                "}" + " super " + super.toString()
    }
}
