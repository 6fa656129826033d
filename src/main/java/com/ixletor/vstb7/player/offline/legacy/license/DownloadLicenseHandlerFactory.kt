/*
 * Lets callers pick a license handler from a media type and a DRM scheme.
 */
package com.ixletor.vstb7.player.offline.legacy.license

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

internal interface DownloadLicenseHandlerFactory {
    fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): DownloadLicenseHandler
}
