/*
 * Passes a decoded image frame to the adapter's thumbnail handler, if one is set, after logging
 * its presentation time.
 */
package com.ixletor.vstb7.player.internal.exo

import android.graphics.Bitmap
import java.util.concurrent.TimeUnit

internal fun handleImageOutputBitmap(adapter: ExoPlayerAdapter, presentationTimeUs: Long, bitmap: Bitmap) {
    // The conversion truncates, so 2,500,000 microseconds logs as 2500.
    val timestamp = TimeUnit.MICROSECONDS.toMillis(presentationTimeUs)
    adapter.adapterLogger.trace { "Image output bitmap received at $timestamp" }
    adapter.thumbnailHandler?.also { invokeThumbnailCallback ->
        invokeThumbnailCallback(bitmap)
    }
}
