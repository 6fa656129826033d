/*
 * Bundles a bitmap with the format and quality to compress it with.
 */
package com.ixletor.vstb7.cache

import android.graphics.Bitmap

/**
 * Without explicit values, compression defaults to JPEG at DEFAULT_IMAGE_QUALITY.
 */
data class BitmapInfo(
        val bitmap: Bitmap,
        val compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
        val quality: Int = DEFAULT_IMAGE_QUALITY
)
