/*
 * Chooses which LicenseHandler serves a given combination of media type and DRM scheme.
 */
package com.ixletor.vstb7.player.internal.exo.drm.license

import com.ixletor.vstb7.player.model.DRMScheme
import com.ixletor.vstb7.player.model.MediaType

interface LicenseHandlerFactory {

    fun createLicenseHandler(mediaType: MediaType, drmScheme: DRMScheme): LicenseHandler

}
