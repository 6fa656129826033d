/*
 * Declares the internal thumbnail-preview contract and a fluent builder that turns sprite-sheet
 * settings into a ThumbnailPreviewImpl. Each builder setter overwrites one private field and
 * returns the same builder, so calls can be chained in any order and the last value set wins.
 * build packs the grid size, tile size, keyframe spacing, prefetch flag and disk-cleanup flag into
 * a ThumbnailPreviewConfig. The top-level constants are the defaults for fields that are never
 * set.
 */
package com.ixletor.vstb7.player.internal.preview

import android.content.Context
import android.graphics.Bitmap

import com.ixletor.vstb7.player.model.PlaybackState
import com.ixletor.vstb7.player.preview.ThumbnailPreviewConfig

internal interface ThumbnailPreview {

    /**
     * Delivers the bitmap for a timeline position through the callback rather than a return value,
     * so the result can arrive later, after a download; the callback may receive null.
     */
    suspend fun getThumbnail(positionMs: Long, thumbnailHandler: (Bitmap?) -> Unit)

    /**
     * Assigning this lets the implementation react to playback changes, such as emptying its
     * sprite cache when playback stops.
     */
    var playbackState: PlaybackState

    /**
     * spriteURL becomes the implementation's endpoint template and is fixed at construction; every
     * other setting has a default.
     */
    class Builder(private val spriteURL: String) {
        /**
         * Defaults to the processor count the runtime reports at builder creation.
         */
        private var maxConcurrentThumbnailDownloads: Int = Runtime.getRuntime().availableProcessors()
        private var keyframeDurationMs: Long = DEFAULT_KEYFRAME_DURATION_MS
        private var noOfColumns: Int = DEFAULT_NO_OF_COLUMNS
        private var noOfRows: Int = DEFAULT_NO_OF_ROWS
        private var thumbnailHeight: Int = DEFAULT_THUMBNAIL_HEIGHT
        private var thumbnailWidth: Int = DEFAULT_THUMBNAIL_WIDTH
        private var playerInitialPositionMs: Long = 0
        private var isPrefetchRequired = true
        private var shouldDeleteFromDiskOnExit = true

        /**
         * The implementation uses the video duration to count sprites and the context to create
         * its image cache; each call creates a new instance from the builder's current values.
         */
        fun build(appContext: Context, videoDurationMs: Long): ThumbnailPreview {
            return ThumbnailPreviewImpl(
                appContext = appContext,
                endpointURL = spriteURL,
                videoDurationMs = videoDurationMs,
                maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads,
                thumbnailPreviewConfig = ThumbnailPreviewConfig(
                    noOfColumns = noOfColumns,
                    noOfRows = noOfRows,
                    thumbnailHeight = thumbnailHeight,
                    thumbnailWidth = thumbnailWidth,
                    keyframeDurationMs = keyframeDurationMs,
                    isPrefetchRequired = isPrefetchRequired,
                    shouldDeleteFromDiskOnExit = shouldDeleteFromDiskOnExit
                ),
                playerInitialPositionMs = playerInitialPositionMs
            )
        }

        fun keyframeDuration(keyframeDurationMs: Long): Builder {
            this.keyframeDurationMs = keyframeDurationMs
            return this
        }

        fun maxConcurrentThumbnailDownloads(maxConcurrentThumbnailDownloads: Int): Builder {
            this.maxConcurrentThumbnailDownloads = maxConcurrentThumbnailDownloads
            return this
        }

        fun noOfColumns(noOfColumns: Int): Builder {
            this.noOfColumns = noOfColumns
            return this
        }

        fun noOfRows(noOfRows: Int): Builder {
            this.noOfRows = noOfRows
            return this
        }

        fun playerInitialPositionMs(playerInitialPositionMs: Long): Builder {
            this.playerInitialPositionMs = playerInitialPositionMs
            return this
        }

        fun prefetchRequired(isPrefetchRequired: Boolean): Builder {
            this.isPrefetchRequired = isPrefetchRequired
            return this
        }

        fun shouldDeleteFromDiskOnExit(shouldDeleteFromDiskOnExit: Boolean): Builder {
            this.shouldDeleteFromDiskOnExit = shouldDeleteFromDiskOnExit
            return this
        }

        fun thumbnailHeight(thumbnailHeight: Int): Builder {
            this.thumbnailHeight = thumbnailHeight
            return this
        }

        fun thumbnailWidth(thumbnailWidth: Int): Builder {
            this.thumbnailWidth = thumbnailWidth
            return this
        }
    }

}

const val DEFAULT_KEYFRAME_DURATION_MS = 6_000L

const val DEFAULT_NO_OF_COLUMNS = 10

const val DEFAULT_NO_OF_ROWS = 10

const val DEFAULT_THUMBNAIL_WIDTH = 192

const val DEFAULT_THUMBNAIL_HEIGHT = 108
