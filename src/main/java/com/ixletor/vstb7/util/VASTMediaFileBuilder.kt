package com.ixletor.vstb7.util

/**
 * Builder class to create [VASTMediaFile] instances.
 *
 */
class VASTMediaFileBuilder() {

    /**
     * Width and height are 0 until their setter is called.
     */
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    /**
     * These stay null unless set, and the setters take non-null values, so a set value cannot be
     * cleared.
     */
    private var videoDeliveryProtocol: String? = null
    private var videoMimeType: String? = null

    private var videoMediaFileURL: String? = null

    /**
     * Sets the Video delivery protocol.
     *
     * @param videoDeliveryProtocol The Video delivery protocol.
     * @return This [VASTMediaFileBuilder] instance.
     */
    fun videoDeliveryProtocol(videoDeliveryProtocol: String): VASTMediaFileBuilder =
        apply { this.videoDeliveryProtocol = videoDeliveryProtocol }

    /**
     * Sets the Video height.
     *
     * @param videoHeight The Video height.
     * @return This [VASTMediaFileBuilder] instance.
     */
    fun videoHeight(videoHeight: Int): VASTMediaFileBuilder =
        apply { this.videoHeight = videoHeight }

    /**
     * Sets the Video file URL.
     *
     * @param videoMediaFileURL The Video file URL.
     * @return This [VASTMediaFileBuilder] instance.
     */
    fun videoMediaFileURL(videoMediaFileURL: String): VASTMediaFileBuilder =
        apply { this.videoMediaFileURL = videoMediaFileURL }

    /**
     * Sets the Video MIME type.
     *
     * @param videoMimeType The Video MIME type.
     * @return This [VASTMediaFileBuilder] instance.
     */
    fun videoMimeType(videoMimeType: String): VASTMediaFileBuilder =
        apply { this.videoMimeType = videoMimeType }

    /**
     * Sets the Video width.
     *
     * @param videoWidth The Video width.
     * @return This [VASTMediaFileBuilder] instance.
     */
    fun videoWidth(videoWidth: Int): VASTMediaFileBuilder =
        apply { this.videoWidth = videoWidth }

    /**
     * Creates an instance of the [VASTMediaFile].
     */
    fun build(): VASTMediaFile {
        // Each call creates a new instance from the current fields, so the builder can be reused.
        // Nothing is checked here: unset sizes arrive as 0 and unset strings as null.
        return VASTMediaFile(
            videoWidth = videoWidth,
            videoHeight = videoHeight,
            videoDeliveryProtocol = videoDeliveryProtocol,
            videoMimeType = videoMimeType,
            videoMediaFileURL = videoMediaFileURL
        )
    }
}
