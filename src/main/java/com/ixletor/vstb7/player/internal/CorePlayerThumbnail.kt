/*
 * Delivers a thumbnail bitmap to its callback on the main thread, suspending the caller until
 * onThumbnailReady returns.
 */
package com.ixletor.vstb7.player.internal

import android.graphics.Bitmap

import com.ixletor.vstb7.player.Player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Player.ThumbnailCallback.showThumbnail(bitmap: Bitmap?) {
    withContext(Dispatchers.Main) {
        onThumbnailReady(bitmap)
    }
}
