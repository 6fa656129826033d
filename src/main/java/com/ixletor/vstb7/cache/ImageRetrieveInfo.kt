/*
 * Lookup arguments for getImage and getImagePath: the image key, expected image type and
 * memory-or-disk policy.
 */
package com.ixletor.vstb7.cache

import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy
import com.ixletor.vstb7.cache.ImageCache.ImageType

data class ImageRetrieveInfo(
        val imageUrl: String,
        val imageType: ImageType,
        val cacheUsagePolicy: CacheUsagePolicy
)
