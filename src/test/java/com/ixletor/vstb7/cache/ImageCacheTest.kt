/*
 * Checks `ImageCache` built by its factory for the Robolectric application. Bitmaps come back from
 * memory as the same instance, JPEG bytes come back from disk after a background write,
 * `removeAll` clears both, and a value of another type is rejected. `ShadowStorageQuota` supplies
 * the storage volume and a fixed cache quota, which the cache's storage lookups need under
 * Robolectric. Disk reads are polled for up to five seconds because the write is not finished when
 * `addImage` returns.
 */
package com.ixletor.vstb7.cache

import android.graphics.Bitmap
import android.os.storage.StorageManager
import com.ixletor.vstb7.cache.ImageCache.CacheUsagePolicy
import com.ixletor.vstb7.cache.ImageCache.ImageType
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowStorageManager

/**
 * Robolectric mounts no storage volume, so the device's cache quota comes from here.
 */
@Implements(StorageManager::class)
class ShadowStorageQuota : ShadowStorageManager() {
    /**
     * Every path maps to the default volume, so a quota lookup for the cache directory always
     * finds a UUID.
     */
    @Implementation
    fun getUuidForPath(path: File): UUID = StorageManager.UUID_DEFAULT

    /**
     * A fixed quota of 64 × 1024 × 1024 = 67,108,864 bytes.
     */
    @Implementation
    fun getCacheQuotaBytes(storageUuid: UUID): Long = 64L * 1024 * 1024
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowStorageQuota::class])
class ImageCacheTest {

    private val thumbnailURL = "https://cdn.example/thumbs/42.jpg"
    /**
     * 2048 bytes where each byte is its index cut to a byte, so 0 to 127 then -128 to -1, repeated
     * eight times. A truncated or shifted read will not match `assertArrayEquals`.
     */
    private val jpeg = ByteArray(2048) { it.toByte() }

    @Test
    fun imagesComeBackFromMemoryAndFromDisk() {
        val cache = ImageCache.Factory.createImageCache(RuntimeEnvironment.getApplication())
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)

        assertTrue(cache.addImage(thumbnailURL, CacheStrategy(BitmapInfo(bitmap), CacheUsagePolicy.MEMORY)))
        // `assertSame` shows that the memory cache hands back the very `Bitmap` object it was
        // given, not a copy.
        assertSame(bitmap, cache.getImage(ImageRetrieveInfo(thumbnailURL, ImageType.BITMAP, CacheUsagePolicy.MEMORY)))

        // Uses the same URL key as the bitmap but the DISK policy, so both entries exist at once
        // under one key.
        assertTrue(cache.addImage(thumbnailURL, CacheStrategy(jpeg, CacheUsagePolicy.DISK)))
        val fromDisk = ImageRetrieveInfo(thumbnailURL, ImageType.JPEG, CacheUsagePolicy.DISK)
        // The disk write finishes in the background.
        val deadline = System.currentTimeMillis() + 5_000
        // Compares the size instead of checking for null, so a file that is still being written
        // keeps the loop waiting until all 2048 bytes are there or the deadline passes.
        while ((cache.getImage(fromDisk) as ByteArray?)?.size != jpeg.size && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(jpeg, cache.getImage(fromDisk) as ByteArray)
        assertNotNull(cache.getImagePath(fromDisk))

        // Afterwards both the memory lookup and the disk lookup return null.
        cache.removeAll(shouldDeleteFromDiskOnExit = true)
        assertNull(cache.getImage(ImageRetrieveInfo(thumbnailURL, ImageType.BITMAP, CacheUsagePolicy.MEMORY)))
        assertNull(cache.getImage(fromDisk))
    }

    @Test
    fun imagesAreCachedOnDiskAgainAfterRemoveAll() {
        val cache = ImageCache.Factory.createImageCache(RuntimeEnvironment.getApplication())
        // Clearing a fresh cache first checks that a cache cleared by `removeAll` still accepts
        // and stores disk images.
        cache.removeAll(shouldDeleteFromDiskOnExit = true)

        assertTrue(cache.addImage(thumbnailURL, CacheStrategy(jpeg, CacheUsagePolicy.DISK)))
        val fromDisk = ImageRetrieveInfo(thumbnailURL, ImageType.JPEG, CacheUsagePolicy.DISK)
        val deadline = System.currentTimeMillis() + 5_000
        while (cache.getImage(fromDisk) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertArrayEquals(jpeg, cache.getImage(fromDisk) as ByteArray)
    }

    @Test
    fun anImageOfAnotherTypeIsNotCached() {
        val cache = ImageCache.Factory.createImageCache(RuntimeEnvironment.getApplication())
        // A plain `String` is not stored, and `addImage` reports this by returning false.
        assertTrue(!cache.addImage(thumbnailURL, CacheStrategy("not an image", CacheUsagePolicy.MEMORY)))
    }
}
