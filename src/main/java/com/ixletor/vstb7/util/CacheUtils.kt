/*
 * Chooses a disk cache directory and estimates how many bytes it may use. computeDiskCacheDir
 * yields the folder, and getCacheQuota then measures it. On API 26+ the quota comes from
 * StorageManager for that volume; older releases fall back to the free space that StatFs reports.
 */
package com.ixletor.vstb7.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager

import com.ixletor.vstb7.internal.FoundationInternals

import java.io.File
import java.util.UUID

internal fun computeDiskCacheDir(applicationContext: Context, directory: String): File {

    // External cache is preferred when storage is mounted or not removable; if externalCacheDir is
    // still null, the internal cacheDir is used.
    val cachePath: String? = if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
        applicationContext.externalCacheDir?.path ?: applicationContext.cacheDir.path

    } else {
        applicationContext.cacheDir.path

    }
    // The directory is created if absent and the File is returned whether or not mkdirs succeeds.
    return File(cachePath + File.separator + directory).apply {
        mkdirs()
    }
}

internal fun getCacheQuota(applicationContext: Context, diskCacheDir: File) : Long? {
    var cacheQuota : Long? = null
    try {
        cacheQuota = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val sm = applicationContext.getSystemService(StorageManager::class.java)!!
            val uuid: UUID = sm.getUuidForPath(diskCacheDir)
            val quotaForRequestedUser: Long = sm.getCacheQuotaBytes(uuid)
            cacheQuota = quotaForRequestedUser
            quotaForRequestedUser
        } else {
            val stat = StatFs(diskCacheDir.path)
            // Free bytes on the volume, e.g. 1000 available blocks of 4096 bytes give 4,096,000.
            @Suppress("DEPRECATION")
            val quota = stat.availableBlocksLong * stat.blockSizeLong
            cacheQuota = quota
            quota
        }
        FoundationInternals.logger.trace { "Cache Quota: $cacheQuota" }
    } catch (exception: Exception) {
        // Any exception from the storage queries makes the quota null, so callers must handle an
        // unknown quota.
        FoundationInternals.logger.trace { exception.toString() }
        cacheQuota = null
    }
    return cacheQuota
}
