/*
 * Pairs an image of any type with the memory-or-disk policy for storing it.
 */
package com.ixletor.vstb7.cache

import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy

data class CacheStrategy(
        val image: Any,
        val cacheUsagePolicy: CacheUsagePolicy
)
