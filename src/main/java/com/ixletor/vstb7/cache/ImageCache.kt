package com.ixletor.vstb7.cache

import android.content.Context

import com.ixletor.vstb7.cache.internal.CompositeImageCache

/**
 * This class provides an interface for other app components to store or retrieve stored images.
 * There are two main uses for this class. The first is to store bitmaps, this can be done with many different styles
 * of storage by using the [ImageCache.CacheUsagePolicy]. If the Policy is set to [ImageCache.CacheUsagePolicy.MEMORY]
 * then it will store the image in memory. If set to [ImageCache.CacheUsagePolicy.DISK] then it will store in disk.
 * To store an image in cache you simply need to call addImage() with
 * the key to the image being stored plus its [CacheStrategy], which consists of the image and [CacheUsagePolicy].
 * You can also do batch adding , by adding a list of Pairs of key and [CacheStrategy] calling addImageBatch().
 * The second is for retrieving images. You can use getImage() by passing in the [ImageRetrieveInfo]
 * object which consists of the key, [ImageType] and [CacheUsagePolicy].
 */
interface ImageCache {

    /**
     * Both values are nullable, so implementations must cope with a missing factor.
     */
    interface Config {
        val vmMemoryUsage: Int?
        val diskSpaceUsage: Int?
    }

    enum class ImageType {
        BITMAP,
        JPEG
    }

    enum class CacheUsagePolicy {
        MEMORY,
        DISK
    }

    fun addImage(imageUrl: String, cacheStrategy: CacheStrategy ) : Boolean
    /**
     * Unlike addImage this returns nothing, so a failed entry in the batch is not reported.
     */
    fun addImageBatch(cacheStrategies: List<Pair<String, CacheStrategy>> )
    fun getImage(imageRetrieveInfo: ImageRetrieveInfo): Any?
    fun getImagePath(imageRetrieveInfo: ImageRetrieveInfo): String?
    fun removeAll(shouldDeleteFromDiskOnExit: Boolean? = true)

    class Factory {
        // Omitting cacheConfig uses DefaultConfig, but passing null explicitly throws
        // NullPointerException from the !! before any cache is built.
        companion object {
            /**
             * Create an implementation of the image cache.
             * @param applicationContext The Android application context.
             * @param cacheConfig The cache configuration; must not be null.
             */
            fun createImageCache(applicationContext: Context, cacheConfig: Config? = DefaultConfig()): ImageCache =
                    CompositeImageCache(applicationContext, cacheConfig!!)
        }
    }
}
