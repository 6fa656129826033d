/*
 * Gives a DownloadManager.Listener whose callbacks do nothing but write a trace log entry.
 * Subclasses override only the events they care about, and can call super to keep the trace. The
 * requirements callback also logs the requirements object and the raw bitmask of unmet
 * requirements. The class is abstract but declares no abstract members, and @Keep stops code
 * shrinking from removing or renaming it.
 */
package com.ixletor.vstb7.player.offline.legacy

import androidx.annotation.Keep
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements

import com.ixletor.vstb7.logging.Logger

@UnstableApi
@Keep
internal abstract class ExoDownloadListenerCompat(
    private val exoLogger: Logger
): DownloadManager.Listener {

    /**
     * Only the entry is traced; the download and any finalException are not logged here.
     */
    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        exoLogger.trace { "enter" }
    }

    override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {
        exoLogger.trace { "enter" }
    }

    override fun onIdle(downloadManager: DownloadManager) {
        exoLogger.trace { "enter" }
    }

    override fun onInitialized(downloadManager: DownloadManager) {
        exoLogger.trace { "enter" }
    }

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        exoLogger.trace { "Requirements state has changed: $requirements" }
        // notMetRequirements is a bit flag set of Requirements flags and is logged as its plain
        // integer value.
        exoLogger.trace { "Requirements that are not met: $notMetRequirements" }
    }
}
