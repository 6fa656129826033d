package com.ixletor.vstb7.util

/**
 * Represents a VAST `<MediaFile>` element.
 *
 * @property videoWidth The video width.
 * @property videoHeight The video height.
 * @property videoDeliveryProtocol The Video delivery protocol.
 * @property videoMimeType The video file MIME type.
 * @property videoMediaFileURL The Video file url.
 */
data class VASTMediaFile(
    val videoWidth: Int,
    val videoHeight: Int,
    val videoDeliveryProtocol: String?,
    val videoMimeType: String?,
    val videoMediaFileURL: String?
)
