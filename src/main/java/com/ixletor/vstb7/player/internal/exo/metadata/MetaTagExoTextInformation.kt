/*
 * Adapts an ID3 text information frame to a text meta tag with the default text type, keeping only
 * the first of the frame's values as the text.
 */
package com.ixletor.vstb7.player.internal.exo.metadata

import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.metadata.id3.TextInformationFrame

@UnstableApi
internal class MetaTagExoTextInformation(frame: TextInformationFrame) :
    MetaTagExoText(frame.id, text = frame.values[0])  {

    override fun toString(): String {
        return StringBuilder(MetaTagExoTextInformation::class.java.simpleName)
            .append(" super ${super.toString()}")
            .toString()
    }
}
