/*
 * Listens to DRM session events and writes a trace entry for each one, keeping no state of its
 * own. Every callback first runs the interface's default behavior and then logs only "enter", so
 * window index, period, state and error are not recorded.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.source.MediaSource

import com.ixletor.vstb7.logging.Logger

@UnstableApi
internal class DashWidevineDrmSessionEventListener(private val logger: Logger) : DrmSessionEventListener {

    override fun onDrmKeysLoaded(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysLoaded(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRemoved(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRemoved(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    override fun onDrmKeysRestored(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmKeysRestored(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }

    /**
     * The session state argument is passed on to the default method but not logged.
     */
    override fun onDrmSessionAcquired(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?, state: Int) {
        super.onDrmSessionAcquired(windowIndex, mediaPeriodId, state)
        logger.trace { "enter" }
    }

    /**
     * The exception is passed to the default method only; the log line does not include it.
     */
    override fun onDrmSessionManagerError(
        windowIndex: Int,
        mediaPeriodId: MediaSource.MediaPeriodId?,
        error: Exception
    ) {
        super.onDrmSessionManagerError(windowIndex, mediaPeriodId, error)
        logger.trace { "enter" }
    }

    override fun onDrmSessionReleased(windowIndex: Int, mediaPeriodId: MediaSource.MediaPeriodId?) {
        super.onDrmSessionReleased(windowIndex, mediaPeriodId)
        logger.trace { "enter" }
    }
}
