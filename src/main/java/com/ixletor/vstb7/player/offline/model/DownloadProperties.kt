package com.ixletor.vstb7.player.offline.model

import androidx.annotation.Keep
import androidx.media3.common.util.UnstableApi
import kotlin.collections.listOf

/**
 * Public constant, so callers can read the default task limit that maxDownloadTasks starts with.
 */
const val DEFAULT_MAX_DOWNLOAD_TASKS = 50
/**
 * Built once with listOf, so every DownloadProperties created with default requirements shares
 * this single read-only list.
 */
private val DEFAULT_DOWNLOAD_REQUIREMENTS = listOf(
    DownloadRequirements.NETWORK,
)

/**
 * Data class used to set the download properties
 *
 * @param maxDownloadTasks maximum default value is [DEFAULT_MAX_DOWNLOAD_TASKS]
 * @param maxParallelDownloads maximum number of downloads that can be downloaded in parallel at a given time, default value is 3
 * @param minRetryCount minimum retry count, default value is 5
 * @param requirements download requirements, default is [DownloadRequirements.NETWORK]
 * @param downloadsAutoPurgeOnExpiry when set to true, expired downloads are automatically removed from the downloads database, default is false
 */
@Keep
@UnstableApi
data class DownloadProperties(var maxDownloadTasks: Int = DEFAULT_MAX_DOWNLOAD_TASKS,
                              var maxParallelDownloads: Int = 3,
                              var minRetryCount: Int = 5,
                              var requirements: List<DownloadRequirements> = DEFAULT_DOWNLOAD_REQUIREMENTS,
                              var downloadsAutoPurgeOnExpiry: Boolean = false)
