package com.ixletor.vstb7.player.info.playback

import android.graphics.Bitmap

/**
 * Id3 frame for an attached picture [META_TAG_PICTURE_TYPE].
 * This frame can be repeated as long as the inner picture type are different. Only one picture with the same picture type is allowed.
 *
 */
interface MetaTagPicture : MetaTag {
    /**
     * Declaration of the mimetype of the insert picture.
     * The mime type should begin with "IMAGE/" and the rest of the string is intented to indicate the specific image format represented.
     */
    val mimeType: MetaTagText?

    /**
     *Byte array of the picture
     */
    val pictureData: ByteArray?

    /**
     * Bitmap of the picture
     */
    val picture: Bitmap?
}
