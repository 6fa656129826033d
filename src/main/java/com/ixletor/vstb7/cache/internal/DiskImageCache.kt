package com.ixletor.vstb7.cache.internal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.ixletor.vstb7.cache.BitmapInfo
import com.ixletor.vstb7.internal.FoundationInternals
import com.ixletor.vstb7.util.computeDiskCacheDir
import com.ixletor.vstb7.util.getCacheQuota
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Internal disk image cache used for caching downloaded thumbnails. Holds all disk writing
 * operations.
 *
 * @param applicationContext [Context]
 * @param diskSpaceUsage Integer specifying the amount of unallocated space in the disk available
 * to be used by the cache.
 */
internal class DiskImageCache(private val applicationContext: Context, private val diskSpaceUsage: Int?) {

    class Config {
        companion object {
            const val DISK_CACHE_THUMBNAIL_SUBDIR = "thumbnails"
            const val MAX_DISK_SPACE_USAGE_FACTOR = 100
            const val DEFAULT_DISK_SPACE_USAGE = 2
            const val GENERATE_CACHE_KEY_ALGORITHM = "MD5"
            const val RADIX = 16
        }
    }

    /**
     * [CoroutineExceptionHandler] for the DiskImageCache's CoroutineScope
     */
    private val errorHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, throwable ->
        FoundationInternals.logger.error {
            "Error occurred in DiskImageCache: $throwable Please check if you have the necessary " +
                    "permissions to read/write into the disk storage."
        }
    }

    /**
     * Coroutine Scope in which all the IO jobs of the DiskImageCache run
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + errorHandler)

    /**
     * [File] pointer to a file directory in which the cached thumbnails will be stored on disk
     */
    private lateinit var diskCacheDir: File

    /**
     * Set only when getCacheQuota returns a value. Reading it before it is set throws
     * IllegalStateException, which hasFreeSpace catches and treats as no free space.
     */
    private var initialCacheSizeKB: Int by Delegates.notNull()

    /**
     * diskCacheDir is lateinit, so it must be assigned here before any public method runs.
     */
    init {
        initializeDiskCache()
    }

    /**
     * The hex string drops leading zeros of the MD5 digest, so a key can be shorter than 32
     * characters.
     */
    private fun generateCacheKey(imageUrl: String): String {
        val cacheKey = imageUrl.let {
            val digest = MessageDigest.getInstance(Config.GENERATE_CACHE_KEY_ALGORITHM)
            val hash = digest.digest(it.toByteArray(StandardCharsets.UTF_8))
            BigInteger(1, hash).toString(Config.RADIX)
        }
        return cacheKey
    }

    @SuppressLint("NewApi")
    private fun hasFreeSpace(requiredStorageSpaceKB: Long): Boolean {

        return try {
            // Calculate the total size of files in the directory
            val curSizeKB = (diskCacheDir.listFiles()?.sumOf { file ->
                FoundationInternals.logger.trace { "File size in bytes: ${file.length()}" }
                file.length()
            }?.div(1024)) ?: 0

            // Compare the remaining storage space to the required space
            val totalAvailableSpaceKB = initialCacheSizeKB - curSizeKB

            // For example, a limit of 2,000 KB with 1,900 KB used leaves 100 KB, so a 150 KB image
            // is refused. Sizes are truncated to whole KB, so the limit can be passed by under 1
            // KB per check.
            totalAvailableSpaceKB >= requiredStorageSpaceKB
        } catch (error: IOException) {
            FoundationInternals.logger.trace {
                error.toString()
            }
            false
        } catch (error: IllegalStateException) {
            FoundationInternals.logger.trace {
                error.toString()
            }
            false
        }
    }

    private fun initializeDiskCache() {

        diskCacheDir = computeDiskCacheDir(applicationContext, Config.DISK_CACHE_THUMBNAIL_SUBDIR)

        val cacheBytes = getCacheQuota(applicationContext, diskCacheDir)

        if (cacheBytes != null) {
            // Converts bytes to KB, for example 52,428,800 bytes to 51,200 KB.
            val totalCacheSizeKB = (cacheBytes.toLong() / 1024).toInt()
            // Used when diskSpaceUsage is null, zero or negative: half of the quota.
            val defaultCacheSize = totalCacheSizeKB / 2

            initialCacheSizeKB = if (this.diskSpaceUsage != null && this.diskSpaceUsage > 0) {
                // The share is diskSpaceUsage percent of the quota, at most all of it. For example,
                // a quota of 10,000 KB with 20 gives 2,000 KB.
                (totalCacheSizeKB.toLong() * this.diskSpaceUsage.coerceAtMost(Config.MAX_DISK_SPACE_USAGE_FACTOR) / Config.MAX_DISK_SPACE_USAGE_FACTOR).toInt()
            } else {
                defaultCacheSize
            }
            FoundationInternals.logger.trace {
                "Initial Disk Cache Size (KB): $initialCacheSizeKB"
            }
        } else {
            FoundationInternals.logger.trace {
                "Failed to initialize DiskImageCache"
            }
        }
    }

    /**
     * Utility method to insert a Bitmap Image along with details such as CompressFormat,
     * Bitmap quality and the generated cache key of type [String] corresponding to that
     * Bitmap Image and its related details into the Disk Image cache. The [String] cache
     * key is generated using the MD5 algorithm which hashes the the passed [imageUrl] and
     * returns the corresponding [String] hashKey.
     *
     * @return Boolean value indicating if the Bitmap Image related was added into the Disk
     * Image cache.
     * @param imageUrl [String] pointer to the Bitmap Image and its related details to insert in
     * the disk image cache
     */
    fun addBitmapImage(
        imageUrl: String,
        bitmapInfo: BitmapInfo
    ): Boolean {
        val cacheKey = generateCacheKey(imageUrl)
        // This is the in-memory size of the bitmap, not its compressed size. Truncation counts
        // anything under 1 KB as 0.
        val curSizeKB = (bitmapInfo.bitmap.byteCount / 1024).toLong()
        return try {
            if (hasFreeSpace(curSizeKB)) {
                // The file name is the cache key plus random characters and ".tmp", so the lookups
                // match by prefix rather than by exact name.
                val thumbnail: File = File.createTempFile("tmp", null, diskCacheDir)
                // The write runs later on Dispatchers.IO, so true means the write was queued, not
                // that its bytes are on disk. Bytes go to a scratch file that is moved under this
                // key only once complete, so readers never find a partial file. A failed write
                // removes the scratch file and reaches errorHandler instead of the return value,
                // and the SupervisorJob keeps it from cancelling other writes.
                storeWhenWritten(thumbnail, cacheKey) { fos ->
                    if (!bitmapInfo.bitmap.compress(
                            bitmapInfo.compressFormat,
                            bitmapInfo.quality,
                            fos
                        )
                    ) {
                        throw IOException("Unable to compress image for $cacheKey")
                    }
                }
                true
            } else {
                FoundationInternals.logger.trace {
                    "Not enough space to cache an image with URL: $imageUrl"
                }
                false
            }
        } catch (ioError: IOException) {
            FoundationInternals.logger.trace {
                ioError.toString()
            }
            false
        }
    }

    /**
     * Writes the scratch file on Dispatchers.IO, then moves it under [cacheKey]. A failed write
     * removes the scratch file and is thrown to errorHandler.
     */
    private fun storeWhenWritten(scratch: File, cacheKey: String, write: (FileOutputStream) -> Unit) {
        coroutineScope.launch {
            try {
                FileOutputStream(scratch).use { fos ->
                    write(fos)
                    fos.flush()
                }
                if (!scratch.renameTo(File(diskCacheDir, cacheKey + scratch.name))) {
                    throw IOException("Unable to store image for $cacheKey")
                }
            } catch (error: Exception) {
                scratch.delete()
                throw error
            }
        }
    }

    /**
     * Utility method used to insert a JPEG Image into the disk image cache along with the cache key which
     * was generated using the MD5 algorithm. The byte count for the data size of the JPEG image is used to
     * check for space availability in the Disk Image Cache. If the cache size is sufficient to write
     * the image to the cache the image is written to the disk. The [cacheKey] is the key of type [String]
     * used to generate the image name to write to the cache. It is generated using the MD5 algorithm.
     *
     * @param imageUrl [String] pointer to the JPEG image to insert into the cache.
     * @return Boolean value indicating if the image related to the cacheKey was added into the disk image
     * cache.
     */
    fun addJPEGImage(imageUrl: String, image: ByteArray): Boolean {
        val cacheKey = generateCacheKey(imageUrl)
        val curSizeKB = image.size / 1024
        return try {
            if (hasFreeSpace(curSizeKB.toLong())) {
                // A file already stored under this key counts as cached and nothing is written.
                // addBitmapImage has no such check, so repeated bitmap adds leave several files
                // with the same prefix.
                for (file in diskCacheDir.listFiles() ?: emptyArray()) {
                    if (file.name.startsWith(cacheKey)) {
                        FoundationInternals.logger.trace {
                            "Image $imageUrl already in cache"
                        }
                        return true
                    }
                }
                val thumbnail: File = File.createTempFile("tmp", null, diskCacheDir)
                storeWhenWritten(thumbnail, cacheKey) { fos -> fos.write(image) }
                true
            } else {
                FoundationInternals.logger.error {
                    "Not enough space to cache an image with URL: $imageUrl"
                }
                false
            }
        } catch (ioError: IOException) {
            FoundationInternals.logger.trace {
                ioError.toString()
            }
            false
        }
    }

    /**
     * Method to get the Bitmap Image corresponding to the [imageUrl].
     *
     * @param imageUrl [String] pointer to the Bitmap Image to fetch from the local disk.
     * @return Bitmap generated by interpreting the list of bytes from the image found
     * in the Disk Image cache.
     */
    fun getBitmapImage(imageUrl: String): Bitmap? {
        val cacheKey = generateCacheKey(imageUrl)
        try {
            val files = diskCacheDir.listFiles()
            files?.let {
                // This takes the first matching file in listFiles order, which is not specified.
                // An empty or unreadable directory, or no match, gives null.
                val thumbnail = (if (files.isNotEmpty()) files.firstNotNullOfOrNull { file ->
                    if (file.name.startsWith(cacheKey)) {
                        file
                    } else {
                        null
                    }
                }?.inputStream()?.use {
                    // decodeStream returns null for bytes it cannot decode, and that is logged as
                    // a cache miss.
                    BitmapFactory.decodeStream(it)
                } ?: run {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                } else {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                })
                thumbnail?.let {
                    return thumbnail
                }
            }
            FoundationInternals.logger.trace {
                "No Image corresponding to $imageUrl found in the cache"
            }
            return null
        } catch (ioError: IOException) {
            FoundationInternals.logger.trace {
                ioError.toString()
            }
            return null
        }
    }

    /**
     * Utility method that gets the image path corresponding to the [imageUrl].
     *
     * @param imageUrl [String] pointer to the Bitmap Image to fetch from the local disk.
     * @return String value of the absolutePath of the requested Bitmap Image found in the Disk cache.
     */
    fun getImagePath(imageUrl: String) : String? {
        val cacheKey = generateCacheKey(imageUrl)
        val files = diskCacheDir.listFiles()
        try {
            if (files != null) {
                // A null listing from listFiles skips this block and logs a miss.
                val thumbnail = (if (files.isNotEmpty()) files.firstNotNullOfOrNull { file ->
                    if (file.name.startsWith(cacheKey)) {
                        file
                    } else {
                        null
                    }
                }?.absolutePath ?: run {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                } else {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                })
                thumbnail?.let {
                    return thumbnail
                }
            }
            FoundationInternals.logger.trace {
                "No Image corresponding to $imageUrl found in the cache"
            }
            return null
        } catch (ioError: IOException) {
            FoundationInternals.logger.trace {
                ioError.toString()
            }
            return null
        }
    }

    /**
     * Method used to retrieve a JPEG Image corresponding
     * to the Image Name corresponding to the supplied [cacheKey].
     *
     * @param imageUrl [String] the image name is to be retrieved from the cache
     * @return ByteArray of the Image Name corresponding to the [cacheKey] if an image is found in the
     * cache corresponding to the same.
     */
    fun getJPEGImage(imageUrl: String): ByteArray? {
        val cacheKey = generateCacheKey(imageUrl)
        try {
            val files = diskCacheDir.listFiles()
            files?.let {
                val thumbnail = (if (files.isNotEmpty()) files.firstNotNullOfOrNull { file ->
                    if (file.name.startsWith(cacheKey)) {
                        file
                    } else {
                        null
                    }
                }?.readBytes() ?: run {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                } else {
                    FoundationInternals.logger.trace {
                        "No Image corresponding to $imageUrl found in the cache"
                    }
                    null
                })
                thumbnail?.let {
                    return thumbnail
                }
            }
            FoundationInternals.logger.trace {
                "No Image corresponding to $imageUrl found in the cache"
            }
            return null
        } catch (ioError: IOException) {
            FoundationInternals.logger.trace {
                ioError.toString()
            }
            return null
        }
    }

    /**
     * Resets/clears the disk image cache stored on disk.
     */
    fun removeAll() {
        // Deletes the thumbnails directory itself along with every file in it, then creates it
        // again empty.
        if (diskCacheDir.deleteRecursively()) {
            FoundationInternals.logger.trace {
                "Cleared all thumbnails from disk cache"
            }
        } else {
            FoundationInternals.logger.error {
                "Unable to clear all thumbnails from disk cache."
            }
        }
        diskCacheDir.mkdirs()
    }
}
