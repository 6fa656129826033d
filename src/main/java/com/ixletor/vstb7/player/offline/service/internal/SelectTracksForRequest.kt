/*
 * Runs track selection for a request through the controller's downloadHelper.
 */
package com.ixletor.vstb7.player.offline.service.internal

import com.ixletor.vstb7.player.offline.model.DownloadRequest

internal fun DownloadMediaController.selectTracksForRequest(request: DownloadRequest) {
    selectTracks(request, downloadHelper)
}
