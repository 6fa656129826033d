@file:JvmName("DownloadServiceKt")

package com.ixletor.vstb7.player.offline.service

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.FoundationFactory
import com.ixletor.vstb7.logging.Logger

/**
 * Lazy, so the logger is created on first use rather than when the file's class loads.
 */
internal val defaultLogger: Logger by lazy {
    FoundationFactory.defaultPlatformFactory().loggerWith {
        tag(DOWNLOAD_SERVICE_TAG)
        prefixCallSiteInfo(true)
        maxVerboseLevel(Logger.DEFAULT_LOGGER_LEVEL)
    }
}

/** Tag for DOWNLOAD_SERVICE used for logging. */
private const val DOWNLOAD_SERVICE_TAG: String = "DOWNLOAD_SERVICE"

/** ID used for the Download Notification . */
internal const val FOREGROUND_NOTIFICATION_ID : Int = 100

/** The update interval for the foreground DOWNLOAD_SERVICE notification. */
@UnstableApi
internal const val FOREGROUND_NOTIFICATION_UPDATE_INTERVAL_MS : Long = 1_000
