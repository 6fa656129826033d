/*
 * Logs one ad progress snapshot at trace level on run, then forwards it to the handler's listener
 * proxy when one is set.
 */
package com.ixletor.vstb7.player.ad.cuepoint

import com.ixletor.vstb7.player.ad.AdProgressInfo

internal class ActiveAdPlaybackProgressUpdate(
    private val handler: DefaultAdCuePointHandler,
    private val progressInfo: AdProgressInfo,
) {

    fun run() {
        defaultLogger.trace { progressInfo.toString() }
        handler.adEventListenerProxy?.onAdPlaybackProgress(progressInfo)
    }
}
