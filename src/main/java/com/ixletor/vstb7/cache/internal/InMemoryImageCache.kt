package com.ixletor.vstb7.cache.internal

import android.graphics.Bitmap
import android.util.LruCache
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.internal.FoundationInternals

/**
 * Internal in-memory image cache: bitmaps and JPEG bytes by image URL, least recently used first
 * out.
 *
 * @param vmMemoryUsage Percentage (1 to 100) of the VM's maximum memory the cache may fill; an
 * eighth of it when null or not positive.
 */
internal class InMemoryImageCache(vmMemoryUsage: Int?) {

    private val maxSizeKB: Int = (Runtime.getRuntime().maxMemory() / 1024).let { maxMemoryKB ->
        if (vmMemoryUsage != null && vmMemoryUsage > 0) {
            maxMemoryKB * vmMemoryUsage.coerceAtMost(100) / 100
        } else {
            maxMemoryKB / 8
        }
    }.toInt()

    private val cache = object : LruCache<String, Any>(maxSizeKB) {
        override fun sizeOf(key: String, value: Any): Int = sizeKB(value)
    }

    private fun sizeKB(image: Any): Int = maxOf(1, (if (image is Bitmap) image.byteCount else (image as ByteArray).size) / 1024)

    fun addBitmapImage(imageUrl: String, bitmapInfo: BitmapInfo): Boolean = add(imageUrl, bitmapInfo.bitmap)

    fun addJPEGImage(imageUrl: String, image: ByteArray): Boolean = add(imageUrl, image)

    fun getBitmapImage(imageUrl: String): Bitmap? = cache.get(imageUrl) as? Bitmap

    fun getJPEGImage(imageUrl: String): ByteArray? = cache.get(imageUrl) as? ByteArray

    fun removeAll() = cache.evictAll()

    /**
     * An image larger than the whole cache is refused.
     */
    private fun add(imageUrl: String, image: Any): Boolean {
        if (sizeKB(image) > maxSizeKB) {
            FoundationInternals.logger.trace { "Image $imageUrl is larger than the memory cache" }
            return false
        }
        cache.put(imageUrl, image)
        return true
    }
}
