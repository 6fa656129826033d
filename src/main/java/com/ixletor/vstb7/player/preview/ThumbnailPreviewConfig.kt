package com.ixletor.vstb7.player.preview

/**
 * Both Boolean flags are nullable and default to true when left out.
 */
data class ThumbnailPreviewConfig(
    val noOfColumns: Int,
    val noOfRows: Int,
    val thumbnailHeight: Int,
    val thumbnailWidth: Int,
    val keyframeDurationMs: Long,
    val isPrefetchRequired: Boolean? = true,

    /**
     * Controls whether downloaded thumbnails should be deleted from disk when the player exits.
     *
     * When set to `true` (default), previously downloaded thumbnails (cached on disk) will be
     * removed during player shutdown.
     *
     * When set to `false`, thumbnails are kept on disk.
     */
    val shouldDeleteFromDiskOnExit: Boolean? = true
)
