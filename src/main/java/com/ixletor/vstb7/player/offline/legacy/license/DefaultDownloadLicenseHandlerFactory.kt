/*
 * Chooses the license handler for a download from its media type and DRM scheme, giving both
 * handlers the same logger and the Widevine one the DRM delegate.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import androidx.media3.common.util.UnstableApi

import com.ixletor.vstb7.logging.Logger
import com.ixletor.vstb7.player.drm.DRMDelegate
import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

@UnstableApi
internal class DefaultDownloadLicenseHandlerFactory(
    private val drmDelegate: DRMDelegate,
    private val logger: Logger
) : DownloadLicenseHandlerFactory {

    override fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): DownloadLicenseHandler {
        // Only DASH with Widevine gets a working handler; any other pair, e.g. HLS with Widevine
        // or DASH without DRM, gets the no-op handler.
        return when {
            mediaType == MediaType.DASH && drmScheme == DRMScheme.WIDEVINE -> {
                DashWidevineDownloadLicenseHandler(drmDelegate, logger)
            }

            else -> {
                NoOpDownloadLicenseHandler()
            }
        }
    }
}
