/*
 * Routes cache writes and reads to either an in-memory cache or a disk cache, chosen on each call
 * by the caller's cache usage policy. Writes also branch on the runtime type of the image: a
 * BitmapInfo goes to the bitmap store and a ByteArray to the JPEG store. Both caches are built
 * once from the config limits and shared by every call. Path lookups go only to disk, and clearing
 * always empties memory but empties disk only on request.
 */
package com.ixletor.vstb7.cache.internal

import android.content.Context
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.cache.CacheStrategy
import com.ixletor.vstb7.cache.ImageCache
import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy
import com.ixletor.vstb7.cache.ImageCache.ImageType
import com.ixletor.vstb7.cache.ImageRetrieveInfo
import com.ixletor.vstb7.internal.FoundationInternals

class CompositeImageCache(applicationContext: Context, cacheConfig: ImageCache.Config) : ImageCache {

    companion object {
        const val BT_MB_CONVERSION_FACTOR = 1024 * 1024
        const val BT_KB_CONVERSION_FACTOR = 1024
    }

    /**
     * Sized from the config's VM memory allowance. This field and the disk cache below are never
     * reassigned, so every call works on the same two instances.
     */
    private val inMemoryCache: InMemoryImageCache = InMemoryImageCache(cacheConfig.vmMemoryUsage)
    private val diskCache: DiskImageCache = DiskImageCache(applicationContext, cacheConfig.diskSpaceUsage)

    override fun addImage(imageUrl: String, cacheStrategy: CacheStrategy) : Boolean {

        // The type is tested before the policy, and each cast runs only after its matching
        // is-check. Any other image type is not stored and the method returns false.
        return (if(cacheStrategy.image is BitmapInfo)
            when(cacheStrategy.cacheUsagePolicy) {
                CacheUsagePolicy.MEMORY -> inMemoryCache.addBitmapImage(imageUrl,cacheStrategy.image as BitmapInfo)
                CacheUsagePolicy.DISK -> diskCache.addBitmapImage(imageUrl,cacheStrategy.image as BitmapInfo)
            }
        else if(cacheStrategy.image is ByteArray)
            when(cacheStrategy.cacheUsagePolicy) {
                CacheUsagePolicy.MEMORY -> inMemoryCache.addJPEGImage(imageUrl,cacheStrategy.image as ByteArray)
                CacheUsagePolicy.DISK -> diskCache.addJPEGImage(imageUrl,cacheStrategy.image as ByteArray)
            }
        else {
            FoundationInternals.logger.warn { "Invalid image type, cannot add to cache" }
            false
        })
        .apply {
            if (this) { FoundationInternals.logger.trace { "Image $imageUrl added to cache" } }
            else { FoundationInternals.logger.warn { "Image $imageUrl not added to cache" } }
        }

    }

    /**
     * Uses the same routing as addImage, but the result of each add is discarded and only invalid
     * types are logged. A bad entry is skipped and later pairs still run. An empty list does
     * nothing.
     */
    override fun addImageBatch(cacheStrategies: List<Pair<String, CacheStrategy>>) {
        cacheStrategies.forEach {
            when {

                it.second.image is BitmapInfo ->
                    when(it.second.cacheUsagePolicy) {
                        CacheUsagePolicy.MEMORY -> inMemoryCache.addBitmapImage(it.first,it.second.image as BitmapInfo)
                        CacheUsagePolicy.DISK -> diskCache.addBitmapImage(it.first,it.second.image as BitmapInfo)
                    }

                it.second.image is ByteArray ->
                    when(it.second.cacheUsagePolicy) {
                        CacheUsagePolicy.MEMORY -> inMemoryCache.addJPEGImage(it.first,it.second.image as ByteArray)
                        CacheUsagePolicy.DISK -> diskCache.addJPEGImage(it.first,it.second.image as ByteArray)
                    }

                else -> FoundationInternals.logger.warn { "Invalid image type, cannot add to cache" }
            }
        }
    }

    /**
     * The result is untyped, so the caller must cast it according to the imageType it asked for. A
     * miss returns whatever the chosen cache returns.
     */
    override fun getImage(imageRetrieveInfo: ImageRetrieveInfo) : Any? {
        return when(imageRetrieveInfo.cacheUsagePolicy) {
            CacheUsagePolicy.MEMORY -> {
                when(imageRetrieveInfo.imageType) {
                    ImageType.BITMAP -> inMemoryCache.getBitmapImage(imageRetrieveInfo.imageUrl)
                    ImageType.JPEG -> inMemoryCache.getJPEGImage(imageRetrieveInfo.imageUrl)
                }
            }
            CacheUsagePolicy.DISK -> {
                when(imageRetrieveInfo.imageType) {
                    ImageType.BITMAP -> diskCache.getBitmapImage(imageRetrieveInfo.imageUrl)
                    ImageType.JPEG -> diskCache.getJPEGImage(imageRetrieveInfo.imageUrl)
                }
            }
        }
    }

    /**
     * Ignores both policy and image type, because only the disk cache is asked for a path.
     */
    override fun getImagePath(imageRetrieveInfo: ImageRetrieveInfo) : String? = diskCache.getImagePath(imageRetrieveInfo.imageUrl)

    /**
     * Both null and false keep the disk contents; only an explicit true clears the disk as well.
     */
    override fun removeAll(shouldDeleteFromDiskOnExit: Boolean?) {
        inMemoryCache.removeAll()
        if (shouldDeleteFromDiskOnExit == true) {
            diskCache.removeAll()
            FoundationInternals.logger.trace { "Cleared both memory and disk cache." }
        } else {
            FoundationInternals.logger.trace { "Cleared only memory cache." }
        }
    }
}
